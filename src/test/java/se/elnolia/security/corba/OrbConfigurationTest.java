/*
 * Checks the property sets that ORBInit.getOrbProperties builds for client and server ORBs with
 * security ON or OFF, and checks one real ORB start. The helper sets is_server and the security
 * state before each read, so a test can read again after changing system properties. The external
 * property file and security config get fixed paths under a temporary folder before ORBInit is
 * loaded. Tests write those files when needed, and clear deletes them and resets the switch
 * properties after every test.
 */
package se.elnolia.security.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * The properties ORBInit gives the ORB for each kind of ORB.
 */
public class OrbConfigurationTest
{
    /**
     * Made once per JVM under target, so a target folder must exist in the working directory or
     * the class fails to load.
     */
    private static final File dir;

    static
    {
        try
        {
            dir = Files.createTempDirectory(new File("target").toPath(), "orbconfig").toFile();
        }
        catch (Exception e)
        {
            // A static initializer cannot throw checked exceptions, so a failure here makes the
            // class fail to initialise.
            throw new IllegalStateException(e);
        }
        // read once, when ORBInit is loaded
        System.setProperty("oms.javasim.seccfgfile", new File(dir, "security.cfg").getPath());
        System.setProperty("se.elnolia.security.PropertyFileLocation", new File(dir, "orb.prp").getPath());
    }

    private static Properties properties(boolean server, String security)
    {
        System.setProperty("se.elnolia.security.corba.is_server", String.valueOf(server));
        // The secure-server test passes null after writing CorbaSecurity=ON to security.cfg and
        // still expects the secure server set, so null leaves the choice to that file.
        ORBInit.setCorbaSecurityState(security);
        return ORBInit.getOrbProperties();
    }

    private static void write(String name, String text) throws Exception
    {
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
    }

    @After
    public void clear()
    {
        // System properties last for the whole JVM. Without these resets, a switch set in one test
        // would change what the next test gets.
        System.clearProperty("se.elnolia.security.port_daemon");
        System.clearProperty("se.elnolia.security.PropertyFileURL");
        System.clearProperty("se.elnolia.security.keystoretype");
        new File(dir, "orb.prp").delete();
        new File(dir, "security.cfg").delete();
    }

    @Test
    public void orbStartsWithTheCsuConfiguration()
    {
        // With port_daemon off, the client start does not depend on the port-range socket factory.
        System.setProperty("se.elnolia.security.port_daemon", "off");
        System.setProperty("se.elnolia.security.corba.is_server", "false");
        // The cast to JacORB's ORB gives the configuration the running ORB was built with, not
        // just the property set.
        org.jacorb.orb.ORB orb = (org.jacorb.orb.ORB) ORBInit.getORB();
        assertEquals("se.elnolia.security.corba.interceptor.CppProfileSelector",
            orb.getConfiguration().getAttribute("jacorb.transport.client.selector", null));
        orb.shutdown(true);
    }

    @Test
    public void serverLevel1HasCsuSocketFactoryAndCutProtocols()
    {
        Properties properties = properties(true, "OFF");
        assertEquals("se.elnolia.security.corba.interceptor.Level1ServerInit",
            properties.getProperty("org.omg.PortableInterceptor.ORBInitializerClass.ServerInit"));
        assertEquals("se.elnolia.security.corba.socket.CSUSocketFactory", properties.getProperty("jacorb.net.socket_factory"));
        assertEquals("TLSv1.3,TLSv1.2,TLSv1", properties.getProperty("jacorb.security.ssl.server.protocols"));
        assertEquals("TLSv1.3,TLSv1.2,TLSv1", properties.getProperty("jacorb.security.ssl.client.protocols"));
        String ciphers = properties.getProperty("jacorb.security.ssl.server.cipher_suites");
        // The server list must begin with the expected suite and hold none of the listed families,
        // and the client list must be the identical string.
        assertTrue(ciphers, ciphers.startsWith("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,"));
        for (String removed : new String[] {"_DHE_", "_ECDSA_", "_NULL_", "_anon_", "_DES_", "_RC4_"})
        {
            assertFalse(ciphers, ciphers.contains(removed));
        }
        assertEquals(ciphers, properties.getProperty("jacorb.security.ssl.client.cipher_suites"));

        String os = System.getProperty("os.name");
        // The protocol list is expected to be the same on SunOS. The finally restores os.name
        // because other code in the JVM reads it.
        System.setProperty("os.name", "SunOS");
        try
        {
            assertEquals("TLSv1.3,TLSv1.2,TLSv1", properties(true, "OFF").getProperty("jacorb.security.ssl.server.protocols"));
        }
        finally
        {
            System.setProperty("os.name", os);
        }
    }

    @Test
    public void secureServerTakesApplicationOrKeystoreFiles() throws Exception
    {
        write("security.cfg", "CorbaSecurity=ON\n");
        Properties properties = properties(true, null);
        assertEquals("se.elnolia.security.corba.interceptor.ServerInit",
            properties.getProperty("org.omg.PortableInterceptor.ORBInitializerClass.ServerInit"));
        assertEquals("com.prismtech.corba.jacorb.SSLServerSocketFactory",
            properties.getProperty("jacorb.ssl.server_socket_factory"));

        // With the JKS key store type and ON given directly, no ServerInit initializer is set and
        // JacORB's JSSE server socket factory is used instead.
        System.setProperty("se.elnolia.security.keystoretype", "JKS");
        properties = properties(true, "ON");
        assertNull(properties.getProperty("org.omg.PortableInterceptor.ORBInitializerClass.ServerInit"));
        assertEquals("org.jacorb.security.ssl.sun_jsse.SSLServerSocketFactory",
            properties.getProperty("jacorb.ssl.server_socket_factory"));
    }

    @Test
    public void clientGetsPortDaemonPortsUnlessOff()
    {
        Properties properties = properties(false, "OFF");
        assertEquals("org.jacorb.orb.factory.PortRangeSocketFactory", properties.getProperty("jacorb.net.socket_factory"));
        String port = properties.getProperty("jacorb.net.socket_factory.port.min");
        // Min equal to max gives the client one fixed port, which must differ from OAPort in the
        // same set.
        assertEquals(port, properties.getProperty("jacorb.net.socket_factory.port.max"));
        assertFalse(port.equals(properties.getProperty("OAPort")));

        properties = properties(false, "ON");
        assertEquals("se.elnolia.security.corba.interceptor.ClientInit",
            properties.getProperty("org.omg.PortableInterceptor.ORBInitializerClass.ClientInit"));
        assertEquals("com.prismtech.corba.jacorb.PortRangeSSLSocketFactory",
            properties.getProperty("jacorb.ssl.socket_factory"));
        port = properties.getProperty("jacorb.ssl.socket_factory.port_min");
        assertEquals(port, properties.getProperty("jacorb.ssl.socket_factory.port_max"));
        assertFalse(port.equals(properties.getProperty("OASSLPort")));
        // A secure client gets an SSL port range instead, and no plain OAPort.
        assertNull(properties.getProperty("OAPort"));

        System.setProperty("se.elnolia.security.port_daemon", "off");
        properties = properties(false, "OFF");
        // With port_daemon off, neither the port-range factory nor OAPort is set.
        assertNull(properties.getProperty("jacorb.net.socket_factory"));
        assertNull(properties.getProperty("OAPort"));
    }

    @Test
    public void externalFileAndPrefixedSystemPropertiesOverride() throws Exception
    {
        // Values from the external file must win over the built-in ones. This file also turns on
        // the network listener.
        write("orb.prp", "jacorb.net.socket_factory=ext.Factory\nse.elnolia.security.corba.networklistener=true\n");
        System.setProperty("se.elnolia.test.prefixed", "kept");
        System.setProperty("other.test.unprefixed", "left");
        Properties properties = properties(true, "OFF");
        assertEquals("ext.Factory", properties.getProperty("jacorb.net.socket_factory"));
        assertEquals("kept", properties.getProperty("se.elnolia.test.prefixed"));
        // A system property with the CSU's own prefix is copied in, and an unrelated one is not.
        assertNull(properties.getProperty("other.test.unprefixed"));
        // Turning the listener on adds its initializer and names NetworkListener as both the TCP
        // and the SSL listener.
        assertEquals("se.elnolia.security.corba.interceptor.NetworkListenerInit",
            properties.getProperty("org.omg.PortableInterceptor.ORBInitializerClass.NetworkListenerInit"));
        assertEquals("se.elnolia.security.corba.NetworkListener", properties.getProperty("jacorb.net.tcp_listener"));
        assertEquals("se.elnolia.security.corba.NetworkListener",
            properties.getProperty("jacorb.security.ssl.ssl_listener"));

        // The same file, given as a file: URI through PropertyFileURL, must give the same override
        // for a client ORB.
        System.setProperty("se.elnolia.security.PropertyFileURL", new File(dir, "orb.prp").toURI().toString());
        System.setProperty("se.elnolia.security.port_daemon", "off");
        assertEquals("ext.Factory", properties(false, "OFF").getProperty("jacorb.net.socket_factory"));
    }
}
