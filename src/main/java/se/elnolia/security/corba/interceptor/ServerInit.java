/*
 * Runs as an ORB initializer that sets up the security unit once the ORB is built. pre_init does
 * nothing; post_init does the work in a fixed order. It hooks up logging and logs the jar's
 * revision, then draws a random shared secret. It registers the identity-token interceptors, plus
 * the authorization interceptors when enabled, which share that secret. It then resolves the
 * server and client SSL currents, works out the node-credentials path and password, installs
 * custom trust managers when running as a server, and finally loads the PKCS12 file into both
 * currents. Any failure along this path aborts ORB start-up with INITIALIZE.
 */
package se.elnolia.security.corba.interceptor;

import com.prismtech.corba.security.SSLClientCurrent;
import com.prismtech.corba.security.SSLServerCurrent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.net.ssl.X509TrustManager;

import org.jacorb.config.ConfigurationException;
import org.jacorb.config.Configuration;
import org.jacorb.orb.ORB;
import org.jacorb.orb.portableInterceptor.ORBInitInfoImpl;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;

import se.elnolia.security.corba.NodeCredPasswordFetcher;
import se.elnolia.security.corba.ORBInit;
import se.elnolia.security.corba.TraceErrorLogAdapter;
import se.elnolia.security.corba.cert.KeyStorePluginImpl;
import se.elnolia.security.corba.cert.X509ClientTrustManager;
import se.elnolia.security.corba.cert.X509ServerTrustManager;

/**
 * This is the class responsible for initiating the Corba Security Unit on the
 * server side.
 */
public class ServerInit extends LocalObject implements ORBInitializer {
    private static final long serialVersionUID = 1L;

    /**
     * The length of the shared secret.
     */
    private static int SHARED_SECRET_LENGTH = 32;

    /**
     * Read once when the class loads, so changing the system property later has no effect on the
     * value logged in post_init.
     */
    private static boolean debug = Boolean.getBoolean("se.elnolia.security.debug");

    /**
     * Created only inside post_init, so the private helpers below rely on post_init having run
     * first.
     */
    private TraceErrorLogger logger;

    /**
     * Constructor.
     */
    public ServerInit() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pre_init(final ORBInitInfo info) {
        /* Nothing to do... */
    }

    /**
     * {@inheritDoc}
     */
    /*
     * Initiates the Corba Security Unit (CSU)
     */
    @Override
    public void post_init(final ORBInitInfo info) {

        // The cast to the JacORB implementation gives the concrete ORB, which the authorization
        // interceptors and the configuration lookup further down need.
        final ORB orb = ((ORBInitInfoImpl) info).getORB();
        // Must come before the first trace call. setImplementation is static, so an adapter found
        // here applies to every TraceErrorLogger instance, not just this one.
        logger = new TraceErrorLogger();
        try {
            // When no adapter is registered under this name, InvalidName is swallowed and tracing
            // falls back to standard output, gated by the debug property.
            TraceErrorLogger.setImplementation((TraceErrorLogAdapter) info
                    .resolve_initial_references("TraceErrorLogAdapter"));
        } catch (final InvalidName ignoreMe) {
            // Logger implementation not available, fallback on default impl.
        }

        // Read the revision number of CSU.
        String revisionStr;
        // Revision lookup is best effort: any exception, including a missing manifest or a class
        // not loaded from a jar, ends in the placeholder text below rather than failing start-up.
        try {
            final String jarName = "/se/elnolia/security/corba/interceptor/ServerInit.class";
            final URL url = ServerInit.class.getResource(jarName);
            final String jarfilename = url.getFile();
            // For a class inside a jar, getFile returns text like "file:/opt/app/csu.jar!/se/...".
            // Cutting from index 5 up to "!" drops "file:" and leaves "/opt/app/csu.jar". A class
            // loaded from a plain directory has no "!", so substring throws and the catch applies.
            final String jarfile = jarfilename.substring(5, jarfilename.indexOf("!"));
            final JarFile f = new JarFile(jarfile);
            final Manifest mf = f.getManifest();
            // The manifest is already read into memory, so closing the jar before reading its
            // attributes is fine.
            f.close();
            final Attributes attrs = mf.getMainAttributes();
            // StringBuffer.append(null) appends "null", so a missing attribute shows up as the
            // word "null" rather than an error. A full manifest yields something like "1.2 5 CSU".
            revisionStr = new StringBuffer().append(
                    attrs.getValue(Attributes.Name.SPECIFICATION_VERSION)).append(" ").append(
                    attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION)).append(" ")
                    .append(
                            attrs
                                    .getValue(Attributes.Name.IMPLEMENTATION_TITLE))
                    .toString();
        } catch (final Exception e) {
            logger.trace(1, this.getClass(), "Could not get revision information");
            revisionStr = "<rev data missing>";
        }
        logger.trace(1, this.getClass(), "CSU " + revisionStr);

        logger.trace(1, this.getClass(), "se.elnolia.security.debug=" + debug);

        /* The shared secret */
        byte[] sharedSecret = new byte[SHARED_SECRET_LENGTH];

        // A fresh 32-byte secret is drawn from CurrentImpl's SecureRandom on each initialization.
        // The same array goes to both authorization interceptors, so the server and client sides
        // in this process agree on it.
        CurrentImpl.getSecureRandom().nextBytes(sharedSecret);

        /*
         * The identity token is sent as an extra attribute in the established
         * SSL-connection. The TLS-protocol makes sure that the peer has got a
         * valid certificate and then the server can be sure that the identity
         * token comes from the connected peer.
         */

        // Register CSU interceptors
        // sasIdTokenServerInterceptor
        try {
            // A DuplicateName aborts start-up, but an UnknownEncoding from the interceptor's
            // constructor is caught and ignored, so start-up continues without this interceptor.
            info
                    .add_server_request_interceptor(new SASIdTokenServerInterceptor(
                            info));
        } catch (final DuplicateName e) {
            final String msg = "Failed to register SASIdTokenServerInterceptor: " + e;
            logger.trace(1, this.getClass(), msg);
            throw new INITIALIZE(msg);
        } catch (final UnknownEncoding e) {
        }
        // sasIdTokenClientInterceptor
        try {
            info
                    .add_client_request_interceptor(new SASIdTokenClientInterceptor(
                            info));
        } catch (final DuplicateName e) {
            final String msg = "Failed to register SASIdTokenClientInterceptor: " + e;
            logger.trace(1, this.getClass(), msg);
            throw new INITIALIZE(msg);
        }

        // Authorization
        if (Boolean.getBoolean("se.elnolia.security.authorizationinterceptor")) {
            // server
            try {
                // Both authorization interceptors are added only when the system property is
                // exactly "true", since that is what Boolean.getBoolean checks.
                info.add_server_request_interceptor(new AuthorizationInterceptor(
                        orb, sharedSecret));
            } catch (final DuplicateName e) {
                final String msg = "Failed to register AuthorizationInterceptor: " + e;
                logger.trace(1, this.getClass(), msg);
                throw new INITIALIZE(msg);
            }

            // client
            try {
                info
                        .add_client_request_interceptor(new ClientAuthorizationInterceptor(
                                orb, sharedSecret));
            } catch (final DuplicateName e) {
                final String msg = "Failed to register ClientAuthorizationInterceptor: "
                        + e;
                logger.trace(1, this.getClass(), msg);
                throw new INITIALIZE(msg);
            }
        }

        SSLServerCurrent sslCurrent = null;
        SSLClientCurrent sslClientCurrent = null;

        // Both currents must resolve; if either name is unknown, start-up stops, which keeps the
        // later setSecureRandom calls from running on null.
        try {
            sslCurrent = (SSLServerCurrent) info
                    .resolve_initial_references("SSLServerCurrent");
            sslClientCurrent = (SSLClientCurrent) info
                    .resolve_initial_references("SSLClientCurrent");
        } catch (final InvalidName e) {
            final String msg = "Could not find security current: " + e;
            logger.trace(1, this.getClass(), msg);
            throw new INITIALIZE(msg);
        }

        // Both currents share the same SecureRandom source that produced the shared secret.
        sslCurrent.setSecureRandom(CurrentImpl.getSecureRandom());
        sslClientCurrent.setSecureRandom(CurrentImpl.getSecureRandom());

        String fileName = null;
        String oldPathName = null;
        // The ORB configuration is checked first and the system property only when the
        // configuration gives null or throws, so a configured value overrides the property.
        final Configuration config = orb.getConfiguration();
        try {
            oldPathName = config
                    .getAttribute("se.elnolia.security.hostCredentials");
        } catch (final ConfigurationException cfe) {} // Falls back on the
        // system property below.

        if (oldPathName == null) {
            oldPathName = System.getProperty("se.elnolia.security.hostCredentials");
        }
        try {
            fileName = config.getAttribute("se.elnolia.security.nodeCredentials");
        } catch (final ConfigurationException cfe) {} // Falls back on the
        // system property below.

        if (fileName == null) {
            fileName = System.getProperty("se.elnolia.security.nodeCredentials");
        }
        // An empty string is treated the same as unset.
        if (fileName == null || fileName.equals("")) {

            // The old property name only triggers a notice; its value is never used as the path.
            if (oldPathName != null) {
                logger
                        .info(
                                getClass(),
                                "The java system property se.elnolia.security.hostCredentials has been replaced by se.elnolia.security.nodeCredentials");
            }
            // The per-user test path is chosen only when os.name does not contain "WIN" in any
            // case and the property is exactly "ON". With user.name "svc" it becomes
            // "/home/svc/c/security/nodecredentials.p12"; otherwise the default path is used.
            final String testProp = System.getProperty("se.elnolia.security.Testing");
            // This part is only used in TEST environment where each userid is
            // prepended with a /home/ path
            // NB! Test id for the owner must have access to the underlying
            // path!!
            if (System.getProperty("os.name").toUpperCase().indexOf("WIN") == -1
                    && testProp != null && testProp.equals("ON")) {
                fileName = "/home/" + System.getProperty("user.name")
                        + "/c/security/nodecredentials.p12";
            } else {
                // Default path
                fileName = "/c/security/nodecredentials.p12";
            }
            logger
                    .trace(1, this.getClass(),

                            "se.elnolia.security.nodeCredentials not set. Using default path /c/security/nodecredentials.p12");
        }
        // Either replaced by the fetched password or start-up aborts, so the empty initial value
        // never reaches the keystore.
        String sPassword = "";
        try {
            // The fetcher must be registered as an initial reference. Its absence, or its failure
            // to return the password, both end in INITIALIZE.
            final NodeCredPasswordFetcher passWdFetcher = (NodeCredPasswordFetcher) info
                    .resolve_initial_references("NodeCredPasswordFetcher");

            try {
                sPassword = passWdFetcher.getNodeCredPassword();
            } catch (NodeCredPasswordFetcher.NodeCredPasswdNotAccessibleException fetcherFailEx) {
                final String msg = "The node credentials unique password string couldn't be fetched"
                        + fetcherFailEx;
                logger.trace(1, this.getClass(), msg);
                throw new INITIALIZE(msg);
            }
        } catch (final InvalidName e) {
            final String msg = "No NodeCredPasswordFetcher implementation found." + e;
            logger.trace(1, this.getClass(), msg);
            throw new INITIALIZE(msg);
        }

        // When this is not a server, the custom trust managers and keystore plugin are skipped,
        // but the PKCS12 file is still loaded into both currents below.
        if (ORBInit.isServer()) {
            // Only runs on server i.e. trust managers should not run on client
            try {
                // The extra provider is added only when java.vendor starts with that prefix and
                // os.name does not start with "Linux".
                if (System.getProperty("java.vendor").startsWith("IBM")
                        && !System.getProperty("os.name").startsWith("Linux")) {
                    registerBouncyCastleProvider();
                }
                logger.trace(1, this.getClass(), "Initialise trust managers");

                // Both trust managers read the same credentials file and password. The server-side
                // current gets the server manager and the client-side current gets the client
                // manager.
                final X509ClientTrustManager clientMgr = new X509ClientTrustManager(
                        fileName, sPassword);
                final X509ServerTrustManager serverMgr = new X509ServerTrustManager(
                        fileName, sPassword);
                // A single plugin instance is shared by both currents.
                final KeyStorePluginImpl plugin = new KeyStorePluginImpl();
                sslCurrent
                        .setTrustManagers(new X509TrustManager[] {serverMgr });
                sslCurrent.setKeyStorePlugin(plugin);
                sslClientCurrent
                        .setTrustManagers(new X509TrustManager[] {clientMgr });
                sslClientCurrent.setKeyStorePlugin(plugin);
                logger.trace(1, this.getClass(), "Custom trust manager set.");
            } catch (final BAD_INV_ORDER e) {
                // Each of these failures is traced with its full stack and then turned into
                // INITIALIZE with the same message.
                logger.traceStack(1,
                        ServerInit.class, "", e);
                throw new INITIALIZE("Could not set the custom trust managers: " + e);
            } catch (final NoSuchAlgorithmException e) {
                logger.traceStack(1,
                        ServerInit.class, "", e);
                throw new INITIALIZE("Could not set the custom trust managers: " + e);
            } catch (final KeyStoreException e) {
                logger.traceStack(1,
                        ServerInit.class, "", e);
                throw new INITIALIZE("Could not set the custom trust managers: " + e);
            } catch (final NullPointerException e) {
                logger.traceStack(1,
                        ServerInit.class, "", e);
                throw new INITIALIZE("Could not set the custom trust managers: " + e);
            }
        }
        FileInputStream fis = null;
        try {
            // This following section is to make sure the node credentials can
            // be found as early as possible
            logger.trace(1, this.getClass(), fileName + " - Trying to read file");

            final File file = new File(fileName);
            // The buffer is sized from File.length. For a missing file that is 0, and the
            // FileInputStream constructor then throws FileNotFoundException, giving the "File NOT
            // found" message.
            final byte data[] = new byte[(int) file.length()];
            fis = new FileInputStream(file);
            fis.read(data);

            // The one password serves as both the keystore password and the key password in each
            // setPKCS12Keystore call.
            final char[] pass = sPassword.toCharArray();
            sslCurrent.setPKCS12Keystore(data, pass, pass);

            sslClientCurrent.setPKCS12Keystore(data, pass, pass);
            logger.trace(1, this.getClass(), fileName
                    + " - File and corresponding password seems OK");

            logger.trace(1, this.getClass(), fileName + " - Closing file");
            // fis is nulled after closing, so the stream is not closed twice.
            if (fis != null) {
                fis.close();
                fis = null;
            }
            logger.trace(1, this.getClass(), fileName + " - File closed");

        } catch (final FileNotFoundException ex) {
            final String msg = fileName + " - File NOT found";
            logger.trace(1, this.getClass(), msg);
            throw new INITIALIZE(msg);
        } catch (final IOException ex) {
            final String msg = fileName + " - Error while reading file " + ex;
            logger.trace(1, this.getClass(), msg);
            throw new INITIALIZE(msg);
        } catch (final Exception e) {
            // Catches errors from setPKCS12Keystore, such as a wrong password or unreadable
            // keystore content. traceError prints even when debug is off and no adapter is set.
            final String msg = "Failed to initialize SSLCurrent: " + e.getMessage();
            logger.traceError(this.getClass(), msg, e);
            throw new INITIALIZE(msg);
        }

        // Printed only when an adapter is installed or debug is on.
        logger.info(this.getClass(), "CSU Initialized");
    }

    /**
     * Called only from post_init, after the logger field is set.
     */
    private void registerBouncyCastleProvider() {
        try {
            // Loaded by reflection, so the library is needed only at run time. If it is absent,
            // the exception is logged and start-up goes on without it.
            final Provider provider = (Provider) Class.forName(
                    "org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance();
            // Security.addProvider puts the provider at the lowest preference and does nothing if
            // a provider with that name is already installed.
            Security.addProvider(provider);
            logger.info(this.getClass(), "Adding BouncyCastle provider");
        } catch (final Exception e) {
            logger.info(this.getClass(), "Could not register Bouncy Castle Provider: "
                    + e.getMessage());
        }
        // Runs whether or not the provider was added, so the trace shows the final provider list
        // either way.
        traceProviders();
    }

    /**
     * Lists providers in their preference order, one trace line per provider name.
     */
    private void traceProviders() {
        final Provider[] providers = Security.getProviders();
        logger.trace(1, this.getClass(), "Registered security providers");
        for (int i = 0; i < providers.length; i++) {
            logger.trace(1, this.getClass(), providers[i].getName());
        }
    }

}
