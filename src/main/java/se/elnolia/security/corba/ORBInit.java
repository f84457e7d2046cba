/*
 * Builds the Properties used to initialize a JacORB ORB, choosing a server or client profile from
 * a system property. getOrbProperties loads the classpath orb.properties, an external file or URL,
 * and the system properties. It looks settings up with system values first, then external ones,
 * then classpath ones. It layers server or client settings, optional network listener classes and
 * the client profile selector onto the classpath set. External values then overwrite that set, and
 * system properties with selected prefixes overwrite last; the security on/off state is cached in
 * a static field and reused by later calls.
 */
package se.elnolia.security.corba;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORB;

import se.elnolia.security.corba.interceptor.TraceErrorLogger;

/**
 * Initializes ORB properties to SSU values.
 */
public class ORBInit
{
    private static TraceErrorLogger logger = new TraceErrorLogger();
    private static final Class thisClass = ORBInit.class;
    /**
     * Cached security state; null means not yet known, so isSecurityEnabled will look it up, and
     * only "ON" in any case counts as enabled.
     */
    private static String CorbaSecurity;
    /**
     * Path of the config file read by isSecurityEnabled, fixed once by the static initializer.
     */
    private static String SecurityConfigFile = null;

    // Store the security state
    public static void setCorbaSecurityState(String state)
    {
        // Any non-null value set here makes isSecurityEnabled skip both the system property and
        // the config file; setting null makes the next call look them up again.
        CorbaSecurity = state;
    }

    /**
     * Select the location of the security config file.
     */
    static
    {
    	// An explicit oms.javasim.seccfgfile system property wins; otherwise only the presence of
    	// a SIM key, not its value, selects the host path over the default path.
    	if (System.getProperty("oms.javasim.seccfgfile") != null) {
        	SecurityConfigFile = System.getProperty("oms.javasim.seccfgfile");
    	}
    	else if (System.getProperties().containsKey("SIM")) {
            SecurityConfigFile = "/host/security/security.cfg";
        }
        else 
        { 
            SecurityConfigFile = "/c/security/security.cfg";
        }
        CorbaSecurity = null;
    }

    /**
     * Get the ORB
     */
    public static ORB getORB() throws INITIALIZE
    {
        // Passing null arguments means the ORB takes its settings only from the property set built
        // below; each call builds a fresh set and a new ORB.
        return ORB.init((String[]) null, getOrbProperties());
    }

    /**
     * Get the properties with which the ORB is initialized.
     */
    public static Properties getOrbProperties() throws INITIALIZE
    {
        // A missing orb.properties resource aborts with INITIALIZE instead of continuing with an
        // empty set.
        Properties orbProperties = getProperties("orb.properties");
        Properties extProperties = loadExternalProperties();
        Properties systemProperties = System.getProperties();

        // Lookup order for getProperty and getBoolean: the first array entry holding the key
        // decides, so a system property overrides the external file, which overrides
        // orb.properties.
        Properties[] allPropsInOrder = new Properties[]{
            systemProperties,
            extProperties,
            orbProperties
        };

        // May be null when no source defines the key; getServerProperties then treats it like any
        // non-JKS type.
        String keystoreType = getProperty("se.elnolia.security.keystoretype", allPropsInOrder);

        // Both branches start from the orb.properties object and may change it in place, because
        // mergeProperties writes into its first argument.
        Properties newOrbProperties = isServer() ? 
            getServerProperties(orbProperties, keystoreType) :
            getClientProperties(orbProperties);

        // Enabled only when the first source defining the key holds "true" in any case; for
        // example a system value "false" disables it even if orb.properties says "true".
        if (getBoolean("se.elnolia.security.corba.networklistener",
            allPropsInOrder))
        {
            // Registers the listener's ORB initializer and names the same NetworkListener class
            // for both the plain TCP and the SSL listener.
            newOrbProperties.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.NetworkListenerInit",
                "se.elnolia.security.corba.interceptor.NetworkListenerInit");
            newOrbProperties.setProperty("jacorb.net.tcp_listener",
                "se.elnolia.security.corba.NetworkListener");
            newOrbProperties.setProperty("jacorb.security.ssl.ssl_listener",
                "se.elnolia.security.corba.NetworkListener");
        }

	// Set the client profile selector.
	newOrbProperties.setProperty("jacorb.transport.client.selector", 
		     "se.elnolia.security.corba.interceptor.CppProfileSelector");

        // Order matters: external file values overwrite the built set, then system properties with
        // the listed prefixes overwrite both, so a -D option has the last word.
        Properties result = mergeSystemProperties(mergeProperties(newOrbProperties,extProperties));
        traceOrbProperties( result );
        return result;
    }

    /**
     * Trace all properties. Usefull for debugging the orb initialization
     */
    private static void traceOrbProperties( Properties properties )
    {
        // Sort properties
        Map sortedMap = new TreeMap( properties );
        StringBuffer sb = new StringBuffer();
        sb.append( "Listing ORB properties\n" );
        sb.append( "----------------------\n" );

        Map.Entry mapEntry;
        for( Iterator iter=sortedMap.entrySet().iterator(); iter.hasNext(); )
        {
            mapEntry = (Map.Entry) iter.next();
            sb.append( mapEntry.getKey() ).append(" = ");
            sb.append( mapEntry.getValue() ).append("\n");
        }

        sb.append( "----------------------\n" );
        // Logged as one message at trace level 1; clearing the sorted copy afterwards leaves the
        // passed properties untouched.
        logger.trace( 1, thisClass, sb.toString() );
        sortedMap.clear();
    }

    /**
     * Read property file.
     */
    private static Properties getProperties(String filename) throws INITIALIZE
    {
        Properties properties = new Properties();
        // A relative name, so the file is searched in this class's package on the classpath; a
        // missing resource yields null and ends in INITIALIZE.
        InputStream propertiesInput = ORBInit.class.getResourceAsStream(filename);
        if (propertiesInput != null)
        {
            loadAndClose(properties, propertiesInput);
            return properties;
        }
        throw new INITIALIZE("Could not find properties " + filename);
    }

    /**
     * Merge property lists.
     */
    private static Properties mergeProperties(Properties properties,
        Properties newProperties)
    {
        String key;
        // Writes into and returns the first argument, so callers get the same object back; keys
        // from newProperties replace equal keys, and propertyNames also yields keys from its
        // defaults.
        Enumeration keys = newProperties.propertyNames();
        while (keys.hasMoreElements())
        {
            key = (String) keys.nextElement();
            properties.setProperty(key, newProperties.getProperty(key));
        }
        return properties;
    }

    /**
     * Merge system properties.
     */
    private static Properties mergeSystemProperties(Properties properties)
    {
        String key;
        Properties systemProperties = System.getProperties();
        Enumeration keys = systemProperties.propertyNames();
        while (keys.hasMoreElements())
        {
            key = (String) keys.nextElement();

            // Only keys with these prefixes, plus the exact key OASSLPort, are copied; other
            // system properties such as java.* stay out of the returned set.
            if (key.startsWith("se.elnolia.")||key.startsWith("org.jacorb.")
            ||key.startsWith("jacorb.")||key.startsWith("org.omg.")
            ||key.startsWith("prismtech")||key.equals("OASSLPort")) {
            properties.setProperty(key, systemProperties.getProperty(key));
            }
        }
        return properties;
    }

    /**
     * Read properties from external file either local or on URL
     */
    private static Properties loadExternalProperties() throws INITIALIZE
    {
        Properties properties;
        properties = new Properties();

        // Clients read only from a URL and servers only from a file; a client without
        // PropertyFileURL gets an empty set.
        if (!isServer())
        {

            String propertyFileURL =
                System.getProperty("se.elnolia.security.PropertyFileURL");
            if (propertyFileURL != null)
            { // for client we might have a URL 
                logger.trace(1, thisClass,
                    "Reading properties from URL " + propertyFileURL);
                try
                {
                    // A failure while opening the URL arrives as IOException below, while a
                    // failure while reading is turned into INITIALIZE inside loadAndClose.
                    loadAndClose(properties, (new URL(propertyFileURL)).openStream());
                }
                catch (MalformedURLException e)
                {  
                    logger.traceStack( 1, thisClass, 
                      "PropertyFileURL not a valid url:" + propertyFileURL, e); 
                    throw new INITIALIZE(
                        "PropertyFileURL not a valid url " + propertyFileURL + " : " + e);
                }
                catch (IOException e)
                {  
                    logger.traceStack( 1, thisClass, 
                      "Failed reading properties from url : " + propertyFileURL, e); 
                    throw new INITIALIZE(
                        "Failed reading properties from url " + propertyFileURL + " : " + e);
                }
            }
        }
        else
        {
            // first check for java property
            String filename =
                System.getProperty("se.elnolia.security.PropertyFileLocation");
            // The underscore spelling is consulted only when the dotted name is absent.
            if (filename == null)
            {
                // then check for the underscore form of the property
                filename = System.getProperty("se_elnolia_security_PropertyFileLocation");
            }

            // Default to local file
            if (filename == null)
            {
                // A relative name, resolved against the process working directory.
                filename = "orb.prp";
            }

            try
            {
                logger.trace(1, thisClass,
                    "Reading properties from " + filename);
                // A missing file is only logged and the empty set is returned, but a file that
                // opens and then fails to load raises INITIALIZE.
                loadAndClose(properties, new FileInputStream(filename));
            }
            catch (FileNotFoundException e)
            {
                logger.trace(1, thisClass,
                    "Could not find property file " + filename);
            }
        }
        return properties;
    }

    /**
     * Is CORBA security on.
     * Fetches the configuration from the security config file if not already set. 
     */
    private static boolean isSecurityEnabled()
    {
        // If not set, get it from property or config file.
        if( CorbaSecurity == null )
        {
            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case; the state is then cached as ON without reading the file.
            if( Boolean.getBoolean("se.elnolia.security.ssu.authenticationenabled") ) 
            {
                setCorbaSecurityState("ON");
                return true;
            }
            logger.trace( 1, thisClass,
                "Reading security state from "+SecurityConfigFile );
            Properties prop;
            try 
            {
                prop = new Properties();
                // A missing file is caught below and leaves CorbaSecurity null, so the next call
                // tries the file again; a load error inside loadAndClose is an INITIALIZE and is
                // not caught here.
                loadAndClose(prop, new FileInputStream(SecurityConfigFile));
                // A file without a CorbaSecurity key also leaves the field null.
                CorbaSecurity = prop.getProperty("CorbaSecurity");
                prop.clear();
                prop = null;
            } catch (IOException e) {
                logger.trace( 1, thisClass,
                    "Could not load security state " + e.toString() );
            }
        }
        logger.trace( 1, thisClass, "CorbaSecurity="+CorbaSecurity );
        // Any value other than "ON" in any case, including null, means disabled.
        return "ON".equalsIgnoreCase(CorbaSecurity);
    }

    /**
     * returns true if we are running as server
     * 
     * @return true if we are running as server
     */
    public static boolean isServer()
    {
        // Read on each call, so changing the system property changes both the external source and
        // the profile chosen by later calls.
        return (Boolean
            .getBoolean("se.elnolia.security.corba.is_server"));
    }

    /**
     * Load properties and close input stream. Wraps exceptions into INITIALIZE
     */
    private static void loadAndClose(Properties properties, InputStream input)
        throws INITIALIZE
    {
        try
        {
            // Properties.load parses key=value lines and adds them to any entries already present.
            properties.load(input);
        }
        catch (IOException e)
        {
            logger.traceStack( 1, thisClass, "Failed reading properties: ", e);
            throw new INITIALIZE("Failed reading properties: " + e);
        }
        finally
        {
            // The stream is closed whether loading succeeded or not; a failure on close is ignored
            // so it cannot replace the load result.
            if (input != null)
            {
                try
                {
                    input.close();
                    input = null;
                }
                catch (IOException ignore)
                {}
            }
        }
    }

    /**
     * Get properties for server
     */
    private static Properties getServerProperties(Properties orbProperties, String keystoreType)
    {
        logger.trace( 1, thisClass,
            "Loading Server properties");
        // With security on, a JKS key store type adds keystore.properties; any other type, null
        // included, adds application.properties plus a j9se file on Linux or a j9 file elsewhere.
        if( isSecurityEnabled() )
        {
            if ("JKS".equalsIgnoreCase(keystoreType))
            {
                orbProperties = mergeProperties(orbProperties, getProperties("keystore.properties") );
            }
            else
            {
                Properties applicationProperties = mergeProperties(orbProperties, getProperties("application.properties"));

                if (System.getProperty("os.name").startsWith("Linux"))
                {
                    logger.trace( 1, thisClass,
                        "Loading J9 SE properties");
                    orbProperties = mergeProperties(applicationProperties, getProperties("j9se.application.properties"));
                }
                else
                {
                    logger.trace( 1, thisClass,
                        "Loading J9 ME properties");
                    orbProperties = mergeProperties(applicationProperties, getProperties("j9.application.properties"));
                }
            }
        }
        else
        {
            // If security is not activated, use the "Level1" server initializer
            orbProperties.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.ServerInit",
                "se.elnolia.security.corba.interceptor.Level1ServerInit");
        }
        
        // Cipher and protocol lists are set whether security is on or off, and the same values go
        // to both the server and the client side.
        String supportedCiphers = getSupportedCiphers();
        logger.trace( 1, thisClass,"Supported ciphers: " + supportedCiphers);
        orbProperties.setProperty("jacorb.security.ssl.server.cipher_suites", supportedCiphers);
        orbProperties.setProperty("jacorb.security.ssl.client.cipher_suites", supportedCiphers);
        
        String supportedProtocols = getSupportedProtocols();
        String protocolToBeRemoved1 = "TLSv1.1,";
        String protocolToBeRemoved2 = ",SSLv3,SSLv2Hello";
        // Plain substring removal: for example "TLSv1.2,TLSv1.1,TLSv1,SSLv3,SSLv2Hello" becomes
        // "TLSv1.2,TLSv1"; protocols in another order or position stay in the list.
        String modifiedSupportedProtocols = supportedProtocols.replace(protocolToBeRemoved1, "").replace(protocolToBeRemoved2, "");
        
        // Both branches set the same reduced list; they differ only in whether the raw or the
        // reduced list is logged.
        if(!System.getProperty("os.name").startsWith("Linux"))
        {
        	logger.trace( 1, thisClass, "Supported protocols: " + supportedProtocols);
            orbProperties.setProperty("jacorb.security.ssl.server.protocols", modifiedSupportedProtocols);
            orbProperties.setProperty("jacorb.security.ssl.client.protocols", modifiedSupportedProtocols);
        }
        else
        {
        	logger.trace( 1, thisClass, "Supported protocols: " + modifiedSupportedProtocols);
            orbProperties.setProperty("jacorb.security.ssl.server.protocols", modifiedSupportedProtocols);
            orbProperties.setProperty("jacorb.security.ssl.client.protocols", modifiedSupportedProtocols);
        }

        // Set the CSU socket factory
        orbProperties.setProperty("jacorb.net.socket_factory",
            "se.elnolia.security.corba.socket.CSUSocketFactory");
        return orbProperties;
    }

    /**
     * Get properties for client
     */
    private static Properties getClientProperties(Properties orbProperties)
    {
        // -1 is also what the proxy returns when the port daemon answers with a PortException.
        int port = -1; // value of port range/callback port

        logger.trace( 1, thisClass,
            "Loading Client properties");
        boolean security = isSecurityEnabled();
        if (security)
        {
            // applet.properties values replace matching orb.properties values.
            orbProperties = mergeProperties(orbProperties,
                getProperties("applet.properties"));
        }

        // asks the port daemon for port if property se.elnolia.security.port_daemon 
        // is not set to off  
        if (!System.getProperty("se.elnolia.security.port_daemon", "on").equalsIgnoreCase("off"))
        {
            try
            {
                // Two separate daemon calls: the first port becomes a one-port outgoing range, the
                // second the callback listening port.
                port = PortResourceClientProxy.getPort();
                int sslPort = PortResourceClientProxy.getPort();
                logger
                    .trace(1, thisClass, "Got port from port daemon: " + port);
                // The block runs when either call got a port, so the other value may still be
                // written as "-1".
                if (port != -1 || sslPort != -1)
                {
                    // Secure clients get the SSL socket factory keys and OASSLPort; plain clients
                    // get the TCP factory keys and OAPort.
                    if (security)
                    {
                        // port range
                        orbProperties
                            .setProperty(
                                "jacorb.ssl.socket_factory.port_min",
                                Integer.toString(port));
                        orbProperties
                            .setProperty(
                                "jacorb.ssl.socket_factory.port_max",
                                Integer.toString(port));
                        orbProperties
                            .setProperty(
                                "jacorb.ssl.socket_factory",
                                "com.prismtech.corba.jacorb.PortRangeSSLSocketFactory");
                        // fixed ssl callback port
                        orbProperties.setProperty("OASSLPort",
                            Integer.toString(sslPort));
                        orbProperties
                            .setProperty(
                                "jacorb.ssl.server_socket_factory",
                                "com.prismtech.corba.jacorb.SSLServerSocketFactory");
                    }
                    else
                    {
                        // use same port as range
                        orbProperties.setProperty(
                            "jacorb.net.socket_factory.port.min",
                            Integer.toString(port));
                        orbProperties.setProperty(
                            "jacorb.net.socket_factory.port.max",
                            Integer.toString(port));
                        orbProperties.setProperty("jacorb.net.socket_factory",
                            "org.jacorb.orb.factory.PortRangeSocketFactory");
                        // callback port
                        orbProperties.setProperty("OAPort",
                            Integer.toString(sslPort));
                    }
                }
            }
            // SSU missing.
            catch (NoClassDefFoundError e)
            {
                // Thrown when the port client classes are not on the classpath; the ORB then
                // starts without the port settings.
                logger.trace(1, thisClass,"SSU missing. Firewall may block callbacks.");
            }
        }
        else {
            // Only the exact value off, in any case, reaches here; the default is on.
            logger.info(thisClass, "Port daemon check disabled. Firewall may block callbacks");
        }
        return orbProperties;
    }

    /**
     * handles boolean properties
     */
    private static boolean getBoolean(String propertyName, Properties[] properties)
    {
        // The first source that defines the key decides; Boolean.valueOf is true only for "true"
        // in any case, so "yes" counts as false and later sources are not consulted.
        for (int i = 0; i < properties.length; i++)
        {
            String propertyValue = properties[i].getProperty(propertyName);

            if (propertyValue != null)
                return Boolean.valueOf(propertyValue).booleanValue();
        }
        return false;
    }

    /**
     * Returns supported ciphers. It uses the same cipher list for client and
     * server.
     */
    private static String getSupportedCiphers()
    {
        String[] supportedCiphers = null;
        StringBuffer sb = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();

        // Preferred suites in order of preference; used only on Linux, where only those the
        // provider supports are kept.
        String cipherListStr[] = new String[15];
        
        cipherListStr[0] = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";
        cipherListStr[1] = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384";
        cipherListStr[2] = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA";
        cipherListStr[3] = "TLS_RSA_WITH_AES_256_GCM_SHA384";
        cipherListStr[4] = "TLS_RSA_WITH_AES_256_CBC_SHA256";
        cipherListStr[5] = "TLS_RSA_WITH_AES_256_CBC_SHA";
        cipherListStr[6] = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
        cipherListStr[7] = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256";
        cipherListStr[8] = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA";        
        cipherListStr[9] = "TLS_RSA_WITH_AES_128_GCM_SHA256";
        cipherListStr[10] = "TLS_RSA_WITH_AES_128_CBC_SHA256";
        cipherListStr[11] = "TLS_RSA_WITH_AES_128_CBC_SHA";
        cipherListStr[12] = "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA";
        cipherListStr[13] = "SSL_RSA_WITH_3DES_EDE_CBC_SHA";        
        cipherListStr[14] = "TLS_EMPTY_RENEGOTIATION_INFO_SCSV";

        try
        {
        	SSLContext clientContext = SSLContext.getInstance("TLS");
        	
        	logger.trace( 1, thisClass,
                    "TLS security provider: " + clientContext.getProvider());

            // Null key managers, trust managers and random source make the context use platform
            // defaults; only the supported suite list is needed here.
            clientContext.init(null,null,null);
            SSLSocketFactory sockFactory = clientContext.getSocketFactory();
        	
            supportedCiphers = sockFactory.getSupportedCipherSuites();
            for (int i = 0; i < supportedCiphers.length; i++)
            {
                // Matches by substring of the suite name, e.g. TLS_DHE_RSA_WITH_AES_128_CBC_SHA is
                // dropped by _DHE_ while TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 is kept, since it
                // contains neither _DHE_ nor _ECDH_.
                if (supportedCiphers[i].indexOf("_NULL_") > -1 ||
                        supportedCiphers[i].indexOf("_RC4_") > -1 ||
                        supportedCiphers[i].indexOf("_RC2_") > -1 ||
                        supportedCiphers[i].indexOf("_PSK_") > -1 ||
                        supportedCiphers[i].indexOf("_SRP_") > -1 ||
                        supportedCiphers[i].indexOf("_DES_") > -1 ||
                        supportedCiphers[i].indexOf("_EXPORT_") > -1 ||
                        supportedCiphers[i].indexOf("_anon_") > -1 ||
                        supportedCiphers[i].indexOf("_CAMELLIA_") > -1 ||
                        supportedCiphers[i].indexOf("_SEED_") > -1 ||
                        supportedCiphers[i].indexOf("_DH_") > -1 ||
                        supportedCiphers[i].indexOf("_DSS_") > -1 ||
                        supportedCiphers[i].indexOf("_ECDSA_") > -1 ||
                        supportedCiphers[i].indexOf("_ECDH_") > -1 ||
                        supportedCiphers[i].indexOf("_DHE_") > -1 ||
                        supportedCiphers[i].indexOf("TLS_FALLBACK_SCSV") > -1)
                {
            	    logger.trace( 1, thisClass, "Cipher suite removed: " + supportedCiphers[i]);
                }
                else if(System.getProperty("os.name").startsWith("Linux") &&
                		(supportedCiphers[i].indexOf("_FIPS_") > -1 || supportedCiphers[i].indexOf("_KRB5_") > -1))
                {
                	logger.trace( 1, thisClass, "Cipher suite removed: " + supportedCiphers[i]);
                }
                else
                {
                    // Surviving suites are joined with commas in provider order.
                    if (sb.length() > 0)
                        sb.append(",");
                    sb.append(supportedCiphers[i]);
                }
            }
        }
        catch (NoSuchAlgorithmException except)
        {
        	// Failures here are only logged and the method still returns, which on non-Linux hosts
        	// can be an empty string.
        	logger.traceError( thisClass, "NoSuchAlgorithmException", except);
        }
        catch (RuntimeException except)
        {
        	logger.traceError( thisClass, "RunTimeException", except);
        }
        catch (KeyManagementException except)
        {
        	logger.traceError( thisClass, "KeyManagementException", except);
        }
                
        // Non-Linux hosts return the filtered provider list; Linux hosts get the preferred list
        // built below instead, so there the filter above only produces trace output.
        if(!System.getProperty("os.name").startsWith("Linux"))
        {
        	return sb.toString();
        }
        
        try 
        {
        	// Keep the preferred ciphers that the provider supports.
        	Arrays.sort(supportedCiphers);
            for (int i = 0; i < cipherListStr.length; i++)
            {
            	// binarySearch relies on the sort above; the result keeps the preferred order,
            	// e.g. if the provider lacks both 3DES suites those two are left out and the rest
            	// keep their order.
            	if(Arrays.binarySearch(supportedCiphers, cipherListStr[i]) >= 0)
                {
                    if (sb2.length() > 0)
                        sb2.append(",");
                    sb2.append(cipherListStr[i]);               	
                }
            }
        }
        catch(RuntimeException e)
        {
        	// Fall back to the full preferred list
        	sb2.delete(0,15);
        	
            // Reached when the provider list is unavailable, e.g. a null array after a failure
            // above makes sorting throw; the loop then appends every preferred name.
            for (int i = 0; i < cipherListStr.length; i++)
            {
                if (sb2.length() > 0)
                    sb2.append(",");
                sb2.append(cipherListStr[i]);
            }        	
        }
        
        return sb2.toString();
    }

    
    private static String getSupportedProtocols()
    {
        StringBuffer sb = new StringBuffer();

        try
        {
            SSLContext clientContext = SSLContext.getInstance("TLS");
            
            logger.trace( 1, thisClass,
                    "TLS security provider: " + clientContext.getProvider());

            clientContext.init(null,null,null);
            SSLSocketFactory sockFactory = clientContext.getSocketFactory();
            
            // An unconnected socket, created only to ask which protocol names the provider
            // supports.
            SSLSocket sslSocket = (SSLSocket)sockFactory.createSocket();
        
            String[] supportedProtocols = sslSocket.getSupportedProtocols();
            for (int i = 0; i < supportedProtocols.length; i++)
            {
            	if (sb.length() > 0)
            		sb.append(",");
            	sb.append(supportedProtocols[i]);
            }
           // Comma-joined in provider order, the format the substring removal in
           // getServerProperties expects.
           return sb.toString();
        }
        catch (Exception except)
        {
        	logger.traceError( thisClass, "Exception", except);
        	// Unlike the cipher lookup, any failure here aborts ORB setup.
        	throw new INITIALIZE("Could not get the supported protocols: " + except);
        }
    }    
    
    /**
     * get known property values from a collection of properties
     */
    private static String getProperty(String propertyName,
        Properties[] properties)
    {
        // Same first-match rule as getBoolean; returns null when no source defines the key.
        for (int i = 0; i < properties.length; i++)
        {
            String propertyValue = properties[i].getProperty(propertyName);
            if (propertyValue != null)
                return propertyValue;
        }
        return null;
    }
}
