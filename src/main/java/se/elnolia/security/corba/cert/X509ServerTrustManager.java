/*
 * Acts as a TLS trust manager that decides whether a connecting peer's certificate chain is
 * trusted. The constructor loads every file ending in ".trustedCert" from a directory into an
 * in-memory JKS keystore and into trustedCertList. It then reads the local chain from a PKCS12
 * file and builds the platform's default trust manager over that keystore. For client checks, a
 * chain identical to the local one is validated locally by dates and signatures. Any other chain
 * must have a trusted certificate that matches or signed it, pass a PKI revocation query with
 * polling, and then pass the standard trust manager. Server checks go straight to the standard
 * manager.
 */
package se.elnolia.security.corba.cert;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import se.elnolia.cello.pkimgmt.PkiClient;
import se.elnolia.cello.pkimgmt.PkiClientException;
import se.elnolia.cello.pkimgmt.PkiClientMgr;
import se.elnolia.security.corba.interceptor.TraceErrorLogger;

/**
  * Custom TrustManager for SSL/TLS peer authentication.
  * Validates X509 certificates.
  * Reads trusted certificates directly from file.
 */
public class X509ServerTrustManager implements X509TrustManager  {

	/**
	 * First trust manager from the default factory, built over the keystore. Every non-local
	 * client chain and every server chain ends up here.
	 */
	protected final X509TrustManager standardTrustManager;
	/**
	 * Holds the imported trusted certificates and, on Linux only, the local chain. It is complete
	 * before the factory is initialised with it.
	 */
	protected final KeyStore keystore;
	// List for keeping track of trusted certificates
	List trustedCertList = new ArrayList();
	/**
	 * Local chain read from the PKCS12 file, in alias-enumeration order. compareCertificates
	 * matches peers against it index by index, so order matters.
	 */
	protected X509Certificate[] localCertificate;

	/**
	 * Set once by the static block below. prepareKeystore reads it at construction time, so a new
	 * value only affects managers created afterwards.
	 */
	public static String trustedCertsPath;

	/**
	 * Milliseconds slept between revocation queries. It is also the step of the elapsed-time
	 * counter in getRevocationStatus.
	 */
	protected final long pollingWait=1500;

	/**
	 * Compared with the int returned by PkiClient.getRevocStatus and returned from
	 * getRevocationStatus. NO_TC and PKI_ISSUE are also produced locally: NO_TC for a missing
	 * issuer or an unrecognised reply, PKI_ISSUE for a client exception.
	 */
	private static final int OK=0; 
	private static final int NOK=1; 
	private static final int TC_NOK=2; 
	private static final int Dont_Know=3;
	private static final int NO_TC=4;
	private static final int PKI_ISSUE=5;
	  
	/**
	 * Compared with System.currentTimeMillis(). Certificate dates are checked only once the clock
	 * reads more than 3599000 ms, just under an hour, past the epoch.
	 */
	protected final long GRACE_PERIOD_MILLIS = 3599000; // Grace period for checking validity of certificates
	
	static {
		// Checks are made in order: JAVASIM, then SIM, then the testing property, then the default
		// path. With JAVASIM, the javasim.trustedCertsPath property overrides the built-in path
		// under CPP_SYS_ROOT.
		if (System.getProperties().containsKey("JAVASIM")) {
			 //use static path under WorkSpace for init.simulation
			String sysRoot = System.getProperty("CPP_SYS_ROOT");
			trustedCertsPath = System.getProperty("javasim.trustedCertsPath", sysRoot+"/control/OAM_CRX10115_1/OAM-SIMCELLO_CNX9010224/test/simcello_example/security/trustedCerts/corba_peers");
		} else {
			if (System.getProperties().containsKey("SIM")) {
					trustedCertsPath = "/host/security/trustedCerts/corba_peers/";
			}else{
				String sysRoot = System.getProperty("se.elnolia.security.Testing");
				// The testing path is chosen only when os.name does not contain WIN in any case
				// and the property equals exactly "ON".
				if ((System.getProperty("os.name").toUpperCase().indexOf("WIN") == -1) && ((sysRoot != null) && (sysRoot.equals("ON")))) {
					sysRoot = System.getProperty("CPP_SYS_ROOT");
					trustedCertsPath = sysRoot+"/control/CPPSEC_CRX901138/CSU_CNX9010153/test/files/c/security/trustedCerts/corba_peers";
				}else{
					trustedCertsPath = "/c/security/trustedCerts/corba_peers/";
				}
			}
		}
	}
	protected final static TraceErrorLogger logger = new TraceErrorLogger();
	private final static Class thisClass = X509ServerTrustManager.class;

	/**
	 * Creates a new X509ServerTrustManager instance using the specified
	 * client certificate to the ORB.
	 * <p/>
	 * The client certificate is used to compare in first hand when
	 * checking if a client is trusted.
	 *
	 * @param clientCertPath the path where the client certificate is located.
	 * @param password the password that protects the client certificate.
	 * @throws NoSuchAlgorithmException if no standard trust manager
	 * can be found for the default trust manager algorithm.
	 * @throws KeyStoreException if a local certificate could not be
	 * added to the key store.
	 */
	public X509ServerTrustManager(String clientCertPath, String password) throws NoSuchAlgorithmException, KeyStoreException {
		// This must run before anything reads trustedCertList, because importCertificate fills
		// that list while building the keystore.
		keystore = prepareKeystore();

		// prepareLocalCertificate either returns an array or throws INITIALIZE, so
		// localCertificate is set from here on. The array may be empty.
		localCertificate = prepareLocalCertificate(clientCertPath, password);

		// Each local certificate gets the alias clientCertPath plus its index; for example,
		// "/x/a.p12" and 0 give "/x/a.p120". On other systems the local chain is not a trust
		// anchor of the standard manager.
		if (System.getProperty("os.name").startsWith("Linux") ){
			for (int i = 0;  i < localCertificate.length; i++ ){
				keystore.setCertificateEntry (clientCertPath+i, localCertificate[i]);	
			}
		}

		logger.trace(1, thisClass, "Default TrustManager algorithm: " + TrustManagerFactory.getDefaultAlgorithm());

		TrustManagerFactory mgrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		mgrFactory.init(keystore);

		TrustManager[] managers = mgrFactory.getTrustManagers();

		// Only the first manager is used, and the cast requires it to be an X509TrustManager.
		if (managers.length == 0) {
			throw new NoSuchAlgorithmException("X509 trust manager not supported");
		} else {
			standardTrustManager = (X509TrustManager)managers[0];
		}
	}

	public java.security.cert.X509Certificate[] getAcceptedIssuers() {
		logger.trace(1, getClass(), "getAcceptedIssuers");
		// The clone gives the caller its own array; each issuer name is traced before returning.
		X509Certificate[] response = standardTrustManager.getAcceptedIssuers().clone();
		for ( int i =0; i < response.length; i++) {
			logger.trace(1, getClass(), response[i].getIssuerDN().getName());
		}
		return response;
	}

	public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) throws CertificateException, IllegalArgumentException {

		for (int i = 0; i < certs.length; i++)
			logger.trace(2, getClass(), "subject name " +i+": " + certs[i].getSubjectDN().getName());

		logger.trace(1, getClass(), "checkClientTrusted, authType = " + authType);
			
		// An empty chain or empty authType is rejected before any trust check.
		if (authType == null || certs == null || authType.length() == 0 || certs.length == 0) {
			throw new IllegalArgumentException("Null or zero-length parameters!!");
		} else {
			// If OIL client is using local certificate:
			if (compareCertificates(certs)) {
				// Local client certificate
				logger.trace(1, getClass(), "SSL/TLS peer is using local certificate.");
				// This path uses only validateCertificate against localCertificate. It skips the
				// revocation query and the standard manager.
				if (!validateCertificate(certs, localCertificate)) {
					throw new java.security.cert.CertificateException("Invalid certificate when checking locally");
				}
			} else {
				try {
					logger.trace(1, getClass(), "SSL/TLS peer is using corba peer certificate.");
					// A Don't Know reply that persists through polling comes back as OK here, so
					// the chain continues to the standard manager.
					int response = getRevocationStatus(certs,trustedCertList);
					// getRevocationStatus returns only OK, NOK, TC_NOK, NO_TC or PKI_ISSUE, so
					// every non-OK value throws in one of these branches.
					if (response != OK){
						if (response==TC_NOK){
							throw new java.security.cert.CertificateException("Trusted Certificate has been revoked");
						} else if (response==NOK){
							throw new java.security.cert.CertificateException("Certificate has been revoked");
						} else if (response==NO_TC){
							throw new java.security.cert.CertificateException("No trusted certificate found");
						} else if (response==PKI_ISSUE){
							throw new java.security.cert.CertificateException("PKIClient Issue");
						}
					}
                    // This is reached only after revocation returned OK. It then validates the
                    // chain against the keystore's trust anchors.
                    standardTrustManager.checkClientTrusted(certs, authType);
					logger.trace(1, getClass(), "Client is trusted");
				} catch (java.security.cert.CertificateException ce) {
					// This catch also receives the revocation exceptions thrown above. Those are
					// re-thrown with the same "standard trust manager" prefix, with the original
					// message appended.
					logger.trace(1, getClass(), "Invalid certificate when checking by standard trust manager "+ ce.getMessage());
					for (int i = 0; i < certs.length; i++) {
						logger.trace(1, getClass(), certs[i].getSubjectDN().toString());
						// Unsupported critical extensions are traced per certificate to help
						// explain a rejection.
						if (certs[i].hasUnsupportedCriticalExtension()){
							logger.trace(1, getClass(), "hasUnsupportedCriticalExtension");
						}
					}
					throw new java.security.cert.CertificateException("Invalid certificate when checking by standard trust manager. " + ce.getMessage());
				}
			}
		}
	}
	
	public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) throws IllegalArgumentException, java.security.cert.CertificateException {
		// Server chains get no local-certificate comparison and no revocation query.
		standardTrustManager.checkServerTrusted(certs, authType);
	}

	/**
	 * Returns true only when the lengths match and each position holds an equal certificate. The
	 * same certificates in a different order give false.
	 */
	protected boolean compareCertificates(X509Certificate[] clientCert) {
		
		if( clientCert.length != localCertificate.length) {
			return false;
		}else{
			for (int i = 0;  i < clientCert.length; i++ ){
				if(!clientCert[i].equals(localCertificate[i])){
					return false;
				}		
			}
			return true;
		}
	}

	/**
	 * Asks the PKI client for the revocation status of the peer certificates.
	 * Note: this method is only called when the peer is NOT using the local cert.
	 * A "Don't Know" response is polled again for a while and then treated as OK.
	 */
	protected int getRevocationStatus(X509Certificate[] cert, List tcList) {
		// With no matching trusted certificate, the method returns NO_TC without contacting the
		// PKI client.
		X509Certificate tc = getTrustedCert(cert, tcList);
		if (tc != null) {
			logger.trace(1, getClass(), "trusted certificate response: " + tc.getSigAlgName());
			PkiClient pkiClient=PkiClientMgr.getPkiClient();
			try {
				int ocspOnly=0;
				long millis=0;
				// Trace of the polling: the first query leaves millis at 1500. On Don't Know, the
				// loop runs while millis is at most 6000. Passes at 3000 and 4500 use ocspOnly 0;
				// passes at 6000 and 7500 use ocspOnly 1. That gives up to five queries and four
				// 1.5 s sleeps.
				millis+=pollingWait;
				int pkiResponse = pkiClient.getRevocStatus(cert, tc, ocspOnly);	
				if(pkiResponse==Dont_Know){
					while(millis<=(pollingWait*4)){
						millis+=pollingWait;
						if(millis<(pollingWait*4)){
							ocspOnly=0;
						}else{
							ocspOnly=1;
						}
						try{
							// An interrupt throws before the query, so that pass's query is
							// skipped and the loop carries on.
							Thread.sleep(pollingWait);
							pkiResponse = pkiClient.getRevocStatus(cert, tc, ocspOnly);
							if(pkiResponse!=Dont_Know){
								break;
							}
						}catch(InterruptedException ie){
							
						}
					}
					// The log reports millis/1000 using integer division; after a full run that is
					// 7500/1000 = 7.
					if(pkiResponse==Dont_Know){
						logger.info(getClass(), "Certificate revocation response is Don't Know after "+(millis/1000)+" second");
						return OK;
					}
				}
				if(pkiResponse==OK){
					logger.trace(1, getClass(), "Certificate revocation response is OK");
					return pkiResponse;
				}else if(pkiResponse==NOK){
					logger.trace(1, getClass(), "Certificate has been revoked");
					return pkiResponse;
				}else if(pkiResponse==TC_NOK){
					logger.trace(1, getClass(), "Trusted Certificate has been revoked");
					return pkiResponse;
				}
				// Any reply value not handled above is reported as NO_TC.
				return NO_TC;	
		          }catch (PkiClientException pce) {
					logger.info(getClass(), "Some problem in PKI client: "+ pce.toString());
				    return PKI_ISSUE;
		          }
		}else{ 
			return NO_TC; 
		}
	
	}

	/**
	 * Return the trusted root certificate that issued/signed
	 * the certificates received by the other client.
	 */
	protected X509Certificate getTrustedCert(X509Certificate[] cert,
			List tcList) {
		// The outer loop walks the chain, so cert[0] is tried against every trusted certificate
		// before cert[1]. The first trusted certificate that equals a chain entry or signed it is
		// returned. File order from listFiles therefore decides ties.
		for( int i =0; i <= cert.length-1; i++ ) {
			for (int j = 0; j <= tcList.size()-1; j++) {
				try {
					if (cert[i].equals(tcList.get(j))) {
						return (X509Certificate) tcList.get(j);
					
					}else {
						// verify throws when the signature does not match. The catch below
						// swallows that and the next trusted certificate is tried, so the return
						// runs only on success.
						cert[i].verify(((X509Certificate)tcList.get(j)).getPublicKey());
						return (X509Certificate)tcList.get(j);
					}
		        } catch (Exception e) {
		        	// not issued by this trusted certificate, try the next one
		        }
			}
		}
		logger.info(getClass(), "No trusted certificate found");
		return null;
	}
	
	/**
	 * Validates the received certificates against the local certificate chain.
	 * Only used when the other peer is using the local certificate.
	 *
	 * @param rcvdCerts certificates sent by the other ORB.
	 * @param peerCerts the local certificate chain.
	 * @return boolean true if all certificates are valid.
	 */
	protected boolean validateCertificate(X509Certificate[] rcvdCerts, X509Certificate[] peerCerts) {
		try {

			// If the OIL client did not send the same number of certificates then the local, certificate is not valid!
			if(peerCerts.length != rcvdCerts.length){
				return false;
			}

			long nowMillis = System.currentTimeMillis();
			// Certificate i is verified with the key of peerCerts[i+1], and the last one with its
			// own key. For length 3 that is 0 by 1, 1 by 2 and 2 by 2; for length 1, 0 is verified
			// by itself.
			for(int i = 0; i < rcvdCerts.length; i++ ) {
				if (nowMillis > GRACE_PERIOD_MILLIS){
					// check validity according to time.
					rcvdCerts[i].checkValidity();
				}

				// Verify signature with the issuer's public key
				rcvdCerts[i].verify(peerCerts[(i+1 < rcvdCerts.length) ? i+1: rcvdCerts.length-1].getPublicKey());
			}
			// Returns true only after every certificate passed both the date check and the
			// signature check.
			return true;
		} catch (java.security.cert.CertificateExpiredException cee) {
			logger.traceStack(1, getClass(), "", cee);
		} catch (java.security.cert.CertificateNotYetValidException cnve) {
			logger.traceStack(1, getClass(), "", cnve);
		} catch (java.security.InvalidKeyException ike) {
			logger.traceStack(1, getClass(), "", ike);
		} catch (java.security.cert.CertificateException ce) {
			logger.traceStack(1, getClass(), "", ce);
		} catch (java.security.NoSuchAlgorithmException nse) {
			logger.traceStack(1, getClass(), "", nse);
		} catch (java.security.NoSuchProviderException nspe) {
			logger.traceStack(1, getClass(), "", nspe);
		} catch (java.security.SignatureException se) {
			logger.traceStack(1, getClass(), "", se);
		}
		// Every listed failure is traced and becomes false; checkClientTrusted turns that into a
		// CertificateException.
		return false;
	}

	private KeyStore prepareKeystore() {

		KeyStore keyStore = null;
		try {
			keyStore = KeyStore.getInstance("JKS");
			keyStore.load(null, null);
			// listFiles returns null when the path is missing or not a directory. In that case an
			// empty keystore is returned and trustedCertList stays empty.
			File rootDirectory = new File(trustedCertsPath);
			File[] dirContent = rootDirectory.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".trustedCert");
				}
			});

			if (dirContent == null) {
				logger.trace(1, thisClass, "No trusted certificates found in " + trustedCertsPath);
				return keyStore;
			}
			for (int i = 0; i < dirContent.length; i ++) {
				File certificate = dirContent[i];
				// A single file may hold several certificates; importCertificate adds all of them.
				importCertificate (certificate.getAbsolutePath(), keyStore);
			}
			logger.trace(1, thisClass, "Imported "+ keyStore.size()+ " trusted certificates from " + trustedCertsPath);
		} catch (java.security.KeyStoreException kse) {
			logger.traceStack(1, thisClass, "", kse);
		} catch (java.security.NoSuchAlgorithmException nsae) {
			logger.traceStack(1, thisClass, "", nsae);
		} catch (java.security.cert.CertificateException ce) {
			logger.traceStack(1, thisClass, "", ce);
		} catch (IOException ioe) {
			logger.traceStack(1, thisClass, "", ioe);
		}
		return keyStore;
	}

	private void importCertificate (String pathName, KeyStore intoKeyStore ){

		FileInputStream fin = null;
		DataInputStream din = null;
		ByteArrayInputStream bin = null;
		try {
			fin = new FileInputStream(pathName);
			din = new DataInputStream(fin);
			java.security.cert.CertificateFactory factory = java.security.cert.CertificateFactory.getInstance("X.509");

			// The whole file is read into memory first, so certificates are parsed from the byte
			// array rather than the file stream.
			final byte[] data = new byte[din.available()];
			din.readFully(data);
			bin = new ByteArrayInputStream(data);

			int counter = 0;
			// Each generateCertificate call consumes one certificate, and the loop repeats while
			// bytes remain. Aliases become pathName plus 0, 1 and so on. If a parse fails partway,
			// certificates already read stay imported.
			while (bin.available() > 0) {
				java.security.cert.Certificate cert = factory.generateCertificate(bin);
				// The certificate is added to the list before the keystore. A KeyStoreException
				// leaves it in trustedCertList only, and that exception is not logged here.
				trustedCertList.add(cert);
				intoKeyStore.setCertificateEntry (pathName + counter++, cert);
				logger.trace(1, thisClass, "Imported certificate from " + pathName);
			}
			return;
		} catch (FileNotFoundException fnfe) {
			logger.info(thisClass, "Could not find certificate file:" +fnfe.getMessage());
		} catch (java.security.cert.CertificateException ce) {
			logger.info(thisClass, "Got CertificateException:" +ce.getMessage());
		} catch (IOException ioe) {
			logger.info(thisClass, "Got IOException: " +ioe.getMessage());
		} catch (java.security.KeyStoreException kse) {
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException ioe) {
					logger.info(thisClass, "Failed to close FileInputStream" +ioe.getMessage());
				}
			}
			if (din != null) {
				try {
					din.close();
				} catch (IOException ioe) {
					logger.info(thisClass, "Failed to close DataInputStream" +ioe.getMessage());
				}
			}
			if (bin != null) {
				try {
					bin.close();
				} catch (IOException ioe) {
					logger.info(thisClass, "Failed to close ByteArrayInputStream" +ioe.getMessage());
				}
			}
		}
		// This is reached only when one of the exceptions above was caught; the successful path
		// returns earlier.
		logger.info(thisClass, "Could not import certificate: " +pathName);
	}
	
	
	/**
	 * Reads the local client certificate from file upon instanciation of X509ServerTrustManager.
	 * @throws INITIALIZE on unsuccesful attempts to read the file.
	 */
	private X509Certificate[] prepareLocalCertificate(String clientCertPath, String clientCertPassword) {

// Concatenates the certificate chains of all aliases into one array. A file that cannot be found
// or a keystore error raises INITIALIZE with a specific message; any other failure reaches the
// generic "broken" INITIALIZE at the end.
logger.trace(1, thisClass, "prepareLocalCertificate for " + clientCertPath);

		File file = new File(clientCertPath);

		ArrayList tmpList  = new ArrayList();

		try {

			// Load X.509 Certificate.
			java.security.KeyStore ks = CertificateUtil.getPKCS12KeyStore();

			InputStream localCertInFile = new FileInputStream(file);

logger.trace(1, thisClass, "Loading KeyStore");
			ks.load(localCertInFile, clientCertPassword.toCharArray());
logger.trace(1, thisClass, "KeyStore Successfully loaded");

			Enumeration myEnum = ks.aliases();
logger.trace(1, thisClass, "Check aliases");
			String keyAlias = null;
			java.security.cert.Certificate[] cert;
			// With several key aliases, their chains are appended one after another.
			// compareCertificates then needs a peer to send that whole concatenation.
			while(myEnum.hasMoreElements()) {
				keyAlias = (String)myEnum.nextElement();
logger.trace(1, thisClass, "Found alias " + keyAlias);
				cert = ks.getCertificateChain(keyAlias);
				// Aliases without a chain add nothing. If no alias has a chain, the result is an
				// empty array, which never equals a peer chain that passed the empty check.
				if (cert != null) {
logger.trace(1, thisClass, "Cert chain for alias " + keyAlias + " is length " + cert.length);
					for (int i = 0; i < cert.length; i++) {
logger.trace(1, thisClass, "Adding certificate " + cert[i].getType());
						tmpList.add(cert[i]);
					}
				}else{
logger.trace(1, thisClass, "No certificate found for alias " + keyAlias);
				}
			}
logger.trace(1, getClass(), clientCertPath + " - Closing file");
			localCertInFile.close();
logger.trace(1, getClass(), clientCertPath + " - File closed");
logger.trace(1, getClass(), "Creating X509Certificate");
		
			X509Certificate[]  cer = new X509Certificate[tmpList.size()];
			for (int i = 0; i < tmpList.size(); i++) {
				cer[i] = (X509Certificate)tmpList.get(i);
			}
logger.trace(1, getClass(), "Returning X509Certificate");
			return cer;
		} catch (FileNotFoundException fnfe) {
			logger.traceStack(1, getClass(), "", fnfe);
			throw new org.omg.CORBA.INITIALIZE("The local p12 certificate file could not be found at: " + file);
		} catch (java.security.NoSuchAlgorithmException nsae) {
			logger.traceStack(1, getClass(), "", nsae);
		} catch (java.security.cert.CertificateException nsee) {
			logger.traceStack(1, getClass(), "", nsee);
		} catch (IOException ioe) {
			logger.traceStack(1, getClass(), "", ioe);
		} catch (KeyStoreException kse) {
			logger.traceStack(1, thisClass, "", kse);
			throw new org.omg.CORBA.INITIALIZE("Could not get certificate chain. " + kse.getMessage());
		}
		// Reached after a NoSuchAlgorithmException, CertificateException or IOException. The
		// method therefore never returns without an array.
		throw new org.omg.CORBA.INITIALIZE("The local p12 certificate file: " + file + " is broken. ");
	}
}
