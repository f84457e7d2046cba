package se.elnolia.security.corba.interceptor;

import com.prismtech.corba.security.SSLClientCurrent;
import com.prismtech.corba.security.SSLServerCurrent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jacorb.orb.ORB;
import org.jacorb.orb.portableInterceptor.ORBInitInfoImpl;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;

import se.elnolia.security.login.LoginServices;
import se.elnolia.security.login.LoginServicesFactory;
import se.elnolia.security.login.creds.Credentials;
import se.elnolia.security.login.creds.CredentialsException;

/**
 * Interceptor for initializing the ORB.
 * 
 * Sets PKCS12 key store to be used, thereby enabling SSL.
 * Also registers SASIdTokenClientInterceptor.
 * 
 */
public class ClientInit extends LocalObject implements ORBInitializer
{

	/** 
	 * Define a logger for this class.
	 */
	private static TraceErrorLogger logger = new TraceErrorLogger();

	/**
	* ORB property.
	* Path to credential file
	*/
	private static final String SE_ERICSSON_SECURITY_HOST_CREDENTIALS = "se.elnolia.security.hostCredentials";

	/**
	 * System property.
	 * Should be true on Application Servers
	 */
	private static final String SE_ERICSSON_SECURITY_ON_APPLICATION_SERVER = "se.elnolia.security.onapplicationserver";

	/**
	 * System property.
	 * Used to distinguish Application Servers for AppServer-user-authentication.
	 */
	private static final String SE_ERICSSON_SECURITY_DISPLAY_NAME = "se.elnolia.security.display_name";

	private static final long serialVersionUID = 6800757257627622115L;

    /**
     * Stub Method.
     * @param info			ORBInitInfo program wants to ORB to use
     */
    public void pre_init(final ORBInitInfo info) {}

    /**
     * Called after the ORB has been created and after the built-in interceptors
     * have been registered. Program can now use the ORBs initial references to
     * manipulate the ORB.
     *
     * Registers the client request interceptor and sets up the PKCS12 keystore,
     * either read from the configured credentials file or built from the
     * credentials obtained from the SSU, on the SSL client and server currents.
     *
     * @param		info ORBInitInfo program wants to ORB to use
     * @exception	org.omg.CORBA.INITIALIZE the ORB has stopped initializing.
     */
    public void post_init(final ORBInitInfo info) {
    	
    	// One string serves as both the keystore password and the private key password. Both the
    	// built keystore and a keystore read from the credentials file are opened with them, so a
    	// credentials file must use the same passwords.
    	final String instancePassword = "secmgmt";
    	final char[] keyStorePass = instancePassword.toCharArray();
    	final char[] privateKeyPass = instancePassword.toCharArray();
    	final String alias = "usercreds";
		
		String credentialsFilePath = null;
		
		//register client request interceptor
		try {
				// The interceptor is registered before any keystore work, so a DuplicateName
				// failure stops initialization before the SSU is contacted.
				info.add_client_request_interceptor
					(new SASIdTokenClientInterceptor(info));
		} catch (DuplicateName exc) {
			String msg = "Failed to register SASIdTokenClientInterceptor: " +  exc;
			logger.trace(
					1,
					this.getClass(),
					msg);
			throw new INITIALIZE(msg);
		}
		
		try {

			// This cast ties the initializer to JacORB's ORBInitInfoImpl. Any other ORBInitInfo
			// fails the cast, which is caught below and rethrown as INITIALIZE.
			ORB orb = ((ORBInitInfoImpl) info).getORB();
		    
		    // An absent attribute yields the empty default, which selects the branch that builds
		    // the keystore from the SSU credentials.
		    credentialsFilePath =
		    	orb.getConfiguration().getAttribute(SE_ERICSSON_SECURITY_HOST_CREDENTIALS, "");
		    
			// Credentials are fetched even when a file path is configured, because the trusted
			// certificates for the server trust manager always come from the SSU.
			Credentials creds = getCredentials();
			
			byte[] keyStore;

			if (credentialsFilePath == null || credentialsFilePath.equals(""))
			{
				 
				KeyStore ks = KeyStore.getInstance("PKCS12");
				// Loading from null creates an empty keystore that the single key entry is then
				// added to.
				ks.load(null, keyStorePass);
				// getPrivateKey() calls getCredentials() again, so the SSU is queried twice on
				// this path.
				ks.setKeyEntry(alias, getPrivateKey(), privateKeyPass, creds.getCertificateChain());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ks.store(out, keyStorePass);
				keyStore = out.toByteArray();
			}
			else
				keyStore = readCredentialsFromFile(credentialsFilePath);
			
			SSLClientCurrent sslClientCurrent = 
				(SSLClientCurrent) info.resolve_initial_references("SSLClientCurrent");
			
			SSLServerCurrent sslServerCurrent = 
				(SSLServerCurrent) info.resolve_initial_references("SSLServerCurrent");

			// Client and server currents receive the same keystore bytes and passwords. Trust
			// managers are set only on the server current, before its keystore.
			sslClientCurrent.setSecureRandom(CurrentImpl.getSecureRandom());
			sslClientCurrent.setPKCS12Keystore(keyStore, privateKeyPass, keyStorePass);
			configureX509TrustManager(sslServerCurrent, creds.getTrustedCertificates());
			sslServerCurrent.setSecureRandom(CurrentImpl.getSecureRandom());
			sslServerCurrent.setPKCS12Keystore(keyStore, 
					privateKeyPass, 
					keyStorePass);

		} catch (Exception e) {
			logger.traceStack(
					1,
					ClientInit.class, "",
					e);
			// INITIALIZE from the helpers is a runtime exception, so it is also caught here and
			// rewrapped with this message.
			throw new INITIALIZE("Failed to initialize PKCS12 keystore" + e);
		}
	}
    
    /**
     * Builds an in-memory JKS store with one entry per certificate, aliased trustedCert0,
     * trustedCert1 and so on. Checked failures are only logged, so initialization continues
     * without trust managers set.
     */
    private void configureX509TrustManager(SSLServerCurrent current, Certificate[] trustedCertificates ) {

    	try {
    		if (trustedCertificates == null || trustedCertificates.length == 0) {
        		logger.trace( 
        				1,
        				ClientInit.class,
        		"No trustedCertificates found");
        		return;
        	}
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(null, null);
			for (int i = 0; i < trustedCertificates.length; i++) {
				Certificate cert = trustedCertificates[i];
				ks.setCertificateEntry("trustedCert" + i, cert);
			}
			trustManagerFactory.init(ks);
			TrustManager[] trustMgrAr = trustManagerFactory.getTrustManagers();
			if (trustMgrAr.length == 0) {
				throw new NoSuchAlgorithmException("No trust manager found");
			}
			// Only the first trust manager from the X509 factory is installed.
			X509TrustManager x509tm = (X509TrustManager) trustMgrAr[0];
			current.setTrustManagers(new X509TrustManager[]{x509tm});
    	} catch (KeyStoreException e) {
			logger.traceStack(
					1,
					ClientInit.class, "",
					e);
		} catch (CertificateException e) {
			logger.traceStack(
					1,
					ClientInit.class, "",
					e);
		} catch (IOException e) {
			logger.traceStack(
					1,
					ClientInit.class, "",
					e);
		} catch (NoSuchAlgorithmException e) {
			logger.traceStack(
					1,
					ClientInit.class, "No trust manager found",
					e);
		}
    }
		/**
	  * Gets the credentials from the SSU, using the display name
	  * when running on an application server.
	  *
	  * @return Credentials from SSU.
	  */
 	 private Credentials getCredentials() {
 	    	// Null credentials raise INITIALIZE inside the try. That exception is not caught by
 	    	// the handlers below, so its specific message propagates. The two checked failures are
 	    	// logged and replaced by the generic INITIALIZE at the end.
 	    	Credentials credentials = null;

 	    	try {
			    	LoginServices ls  = 
			    		LoginServicesFactory.getLoginServices();
			    	// Boolean.getBoolean is true only when the system property equals "true",
			    	// ignoring case. When the display name is unset, an empty string is passed.
			    	if (Boolean.getBoolean(SE_ERICSSON_SECURITY_ON_APPLICATION_SERVER)) {
			    		String display_name = System.getProperty(SE_ERICSSON_SECURITY_DISPLAY_NAME, "");
			    		
			    		credentials = ls.getCredentials(display_name); 
			    	} else {
			    		credentials = ls.getCredentials();
			    	}
			    	if (credentials == null) {
	                    throw new INITIALIZE("LoginContext did not contain any credentials. "
	                                            + "Make sure " + "se.elnolia.security.ssu.authenticationenabled" + " is set.");
	                }
			    	return credentials;

	    	} catch (IllegalStateException ise) {
				logger.traceStack(
						1,
						ClientInit.class, "",
						ise);
			} catch (CredentialsException ce) {
				logger.traceStack(
						1,
						ClientInit.class, "",
						ce);
			}
	    	throw new INITIALIZE("Could not get credentials "
	    			+ "from SSU");
	    }

        /**
         * Gets the RSA private key from the SSU credentials.
		 * @throws INITIALIZE the private key could not be obtained.
         * 
         * @return Key the private key
         */
        private Key getPrivateKey() throws INITIALIZE {

	    	KeySpec keySpec = null;
	    	Key privateKey = null;

            try {
				// The key is re-encoded as PKCS#8 and regenerated by an RSA KeyFactory, so a
				// non-RSA key ends in InvalidKeySpecException and then INITIALIZE.
				keySpec = new PKCS8EncodedKeySpec(getCredentials().getPrivateKey().getEncoded());
	    		privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
				return privateKey;

      
			} catch (IllegalStateException ise) {
				logger.traceStack(
						1,
						ClientInit.class, "",
						ise);
			} catch (NoSuchAlgorithmException e) {
				logger.traceStack(
						1,
						ClientInit.class, "",
						e);
			} catch (InvalidKeySpecException e) {
				logger.traceStack(
						1,
						ClientInit.class, "",
						e);
			}
        	throw new INITIALIZE("Could not get private key "
        			+ "from SSU");
        }
    
    /**
     * Returns the raw file bytes, which are handed on as a PKCS12 keystore. A missing file gives
     * FileNotFoundException and then INITIALIZE.
     */
    private byte[] readCredentialsFromFile(String credentialsFilePath) {
    	FileInputStream ins = null;
    	try {
    		logger.trace(
    				1,
    				this.getClass(),
					"Reading credentials from: " + credentialsFilePath);
    		File credsFile = new File(credentialsFilePath);
    		byte[] tmpCredsFileData = new byte[(int)credsFile.length()];
    		ins = new FileInputStream(credsFile);
    			ins.read(tmpCredsFileData);
    			return tmpCredsFileData;
    			
		} catch (FileNotFoundException e) {
			logger.traceStack(
					1,
					ClientInit.class, "",
					e);
		} catch (IOException e) {
			logger.traceStack(
					1,
					ClientInit.class, "",
					e);
		} finally {
			// The stream is closed on every path. A close failure is only logged.
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					logger.info(getClass(),  "Failed to close FileInputStream" + e.getMessage());
				}
			}
		}
		throw new INITIALIZE("Could not read credentials");
    }
}
