/*
 * Checks that a server ORB with authentication on starts as CN=node from the node credentials
 * file, using the password TestCaller's NodeCredPasswordFetcher gives. It also checks that the
 * start fails with a telling message when the file is missing, no fetcher is registered, the
 * fetcher has no password, or no trust managers can be made. A last test starts a server whose
 * keystore is a JKS file named in an external ORB property file, then calls it over TLS.
 * TestCaller's static switches are shared by all ORBs, so they are reset after each test.
 */
package se.elnolia.security.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;

/**
 * A server ORB with security on starts from the node credentials and
 * the password the application's NodeCredPasswordFetcher gives.
 */
public class SecureServerStartTest
{
    private static Pki pki;

    @BeforeClass
    public static void makePki() throws Exception
    {
        pki = new Pki();
        System.setProperty("se.elnolia.security.ssu.authenticationenabled", "true");
    }

    @After
    public void restore()
    {
        // The fetcher is registered only when handInFetcher is true, and it throws when
        // nodePassword is null; both are put back for the next test.
        TestCaller.handInFetcher = true;
        TestCaller.nodePassword = Pki.PASSWORD;
    }

    @Test
    public void startsWithTheNodeCredentials() throws Exception
    {
        ORB orb = TestCaller.startOrb(true);
        Current current = (Current) orb.resolve_initial_references("OMSecSecurityCurrent");
        assertEquals("CN=node", current.getLocalPrincipal().getName());
        // Shut down so the ORB does not keep serving after the test.
        orb.shutdown(true);
    }

    @Test
    public void failsWithoutNodeCredentialsOrTheirPassword()
    {
        String path = System.getProperty("se.elnolia.security.nodeCredentials");
        // Points at a file that does not exist; the failure message must name it.
        System.setProperty("se.elnolia.security.nodeCredentials", new File(pki.dir, "missing.p12").getPath());
        TestCaller.assertStartFails(true, "missing.p12");
        // Restores the real node credentials path before the next case.
        System.setProperty("se.elnolia.security.nodeCredentials", path);

        // With no fetcher registered, the start fails with "No NodeCredPasswordFetcher".
        TestCaller.handInFetcher = false;
        TestCaller.assertStartFails(true, "No NodeCredPasswordFetcher");
        TestCaller.handInFetcher = true;

        // With a null password the fetcher throws NodeCredPasswdNotAccessibleException, reported
        // as "couldn't be fetched".
        TestCaller.nodePassword = null;
        TestCaller.assertStartFails(true, "couldn't be fetched");
    }

    @Test
    public void failsWithoutItsTrustManagers()
    {
        String algorithm = Security.getProperty("ssl.TrustManagerFactory.algorithm");
        // "None" becomes the default TrustManagerFactory algorithm, and no provider offers it, so
        // the trust managers cannot be created.
        Security.setProperty("ssl.TrustManagerFactory.algorithm", "None");
        try
        {
            TestCaller.assertStartFails(true, "trust managers");
        }
        finally
        {
            Security.setProperty("ssl.TrustManagerFactory.algorithm", algorithm);
        }
    }

    @Test
    public void jksServerTakesTheKeyStoreOfTheExternalFile() throws Exception
    {
        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(null, null);
        // The node's key with its chain up to the CA, plus the CA as a trusted entry, under the
        // test password.
        jks.setKeyEntry("node", pki.nodeKeys.getPrivate(), Pki.PASSWORD.toCharArray(), new Certificate[] {pki.node, pki.ca});
        jks.setCertificateEntry("ca", pki.ca);
        File store = new File(pki.dir, "node.jks");
        try (OutputStream out = new FileOutputStream(store))
        {
            jks.store(out, Pki.PASSWORD.toCharArray());
        }
        File prp = new File(pki.dir, "orb.prp");
        // An ORB property file naming the JKS keystore and its password, found through
        // PropertyFileLocation.
        Files.write(prp.toPath(), ("jacorb.security.keystore=" + store + "\njacorb.security.keystore_password="
            + Pki.PASSWORD + "\n").getBytes("UTF-8"));
        System.setProperty("se.elnolia.security.PropertyFileLocation", prp.getPath());
        System.setProperty("se.elnolia.security.keystoretype", "JKS");
        try
        {
            ORB orb = TestCaller.startOrb(true);
            // The servant's view is empty, so "op" is answered with "op ".
            String ior = orb.object_to_string(TestCaller.activate(orb, o -> ""));
            ORB client = TestCaller.startOrb(false);
            Context context = (Context) client.resolve_initial_references("OMSecSecurityContext");
            org.omg.CORBA.Object remote = client.string_to_object(ior);
            // isSecure shows the reference offers TLS, and the call that follows shows the
            // handshake works with the JKS keystore.
            assertTrue(context.isSecure(remote));
            assertEquals("op ", TestCaller.call(client, remote, "op"));
        }
        finally
        {
            // Cleared so later server ORBs go back to the default keystore type.
            System.clearProperty("se.elnolia.security.keystoretype");
        }
    }
}
