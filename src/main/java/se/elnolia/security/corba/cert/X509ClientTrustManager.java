/*
 * Trust manager for TLS clients that accepts a server chain when it contains one of the locally
 * held certificates, checking validity and signatures from that certificate down to the server's,
 * and otherwise hands the decision to the standard trust manager. Accepted issuers are the
 * standard manager's issuers followed by the local certificates, built once in the constructor.
 * Client-side checks go straight to the standard manager.
 */
package se.elnolia.security.corba.cert;

import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class X509ClientTrustManager extends X509ServerTrustManager {

    private X509Certificate [] acceptedIssuers;

    public X509ClientTrustManager(String keyStoreFilePath, String keyStorePwd)
           throws NoSuchAlgorithmException, KeyStoreException {
        super(keyStoreFilePath, keyStorePwd);

        // Runs only after super(...) has returned, and reads the inherited standardTrustManager
        // and localCertificate.
        prepareAcceptedIssuers(localCertificate);
    }

    public X509Certificate [] getAcceptedIssuers() {
        logger.trace(1, getClass(), "getAcceptedIssuers");

        // Returns a copy so callers cannot replace entries in the stored array; the certificate
        // objects themselves are shared.
        X509Certificate [] res = acceptedIssuers.clone();

        for (int i = 0 ; i < res.length ; i++) {
            logger.trace(1, getClass(), res[i].getIssuerDN().getName());
        }
        return res;
    }

    public void checkClientTrusted(X509Certificate [] certs, String authType)
            throws CertificateException, IllegalArgumentException {
        // Delegating back to the standard trustmanager.
        standardTrustManager.checkClientTrusted(certs, authType);
    }

    public void checkServerTrusted(X509Certificate [] certs, String authType)
            throws IllegalArgumentException, CertificateException {
        logger.trace(1, getClass(), "checkServerTrusted, authType = " + authType);
        if(authType == null || certs == null || authType.length() == 0 || certs.length == 0) {
            throw new IllegalArgumentException("Null or zero-length parameters!!");
        }
        //check whether the server presents one of our own certificates
        try {
            // Index of the local certificate nearest the end of the chain, or -1; for a chain
            // [server, intermediate, localRoot] with localRoot held locally this is 2.
            int i = theOneTrusted(certs,localCertificate);
            if (i > -1){
                //check validity and signature of our own certificate and of each one below it down to the server's,
                //validity skipped during the first hour after the epoch
                for (; i >= 0; i--) {
                    if(System.currentTimeMillis() > GRACE_PERIOD_MILLIS) {
                        certs[i].checkValidity();
                    }
                    // Each certificate is verified with the key of the next one up the chain; when
                    // i is the last index, e.g. 2 in a three-element chain, the certificate is
                    // verified with its own key, and index 0, the server's certificate, is checked
                    // against certs[1].
                    certs[i].verify(certs[i+1<certs.length?i+1:certs.length-1].getPublicKey());
                }
            } else {
                //no own certificate in the chain, let the standard trustmanager decide
                standardTrustManager.checkServerTrusted(certs, authType);
            }
        } catch (NoSuchAlgorithmException e) {
            // Each checked exception from verify becomes a CertificateException so callers see
            // only the trust manager's exception type; the original exception is not attached.
            logger.trace(1, getClass(), "Certificate could not be verified; no such algorithm");
            throw new CertificateException("Certificate could not be verified; no such algorithm");
        } catch (InvalidKeyException e) {
            logger.trace(1, getClass(), "Certificate could not be verified; invalid key");
            throw new CertificateException("Certificate could not be verified; invalid key");
        } catch (NoSuchProviderException e) {
            logger.trace(1, getClass(), "Certificate could not be verified; no such provider");
            throw new CertificateException("Certificate could not be verified; no such provider");
        } catch (SignatureException e) {
            logger.trace(1, getClass(), "Certificate could not be verified; invalid signature");
            throw new CertificateException("Certificate could not be verified; invalid signature");
        }
        logger.trace(1, getClass(), "Server is trusted");
    }

    /**
     * Scans the chain from its last element toward index 0 and compares each, by equals, against
     * every tracked certificate, so the highest matching index wins.
     */
    private int theOneTrusted(X509Certificate certs[], X509Certificate[] track) {
        for (int i = certs.length - 1 ; i >= 0 ; i--) {
            for (int n = track.length - 1 ; n >= 0 ; n--) {
                if (certs[i].equals(track[n])) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void prepareAcceptedIssuers(X509Certificate [] localCertificates) {
        int i = 0;
        X509Certificate [] standardIssuers = standardTrustManager.getAcceptedIssuers();

        X509Certificate [] issuers = new X509Certificate [localCertificates.length + standardIssuers.length];

        // i keeps its final value, standardIssuers.length, so the local certificates fill the
        // remaining slots; with 3 standard and 2 local issuers the result holds standard ones at 0
        // to 2 and local ones at 3 and 4.
        for (i = 0 ; i < standardIssuers.length ; i++) {
            issuers[i] = standardIssuers[i];
        }
        for (int n = 0 ; n < localCertificates.length ; n++) {
            issuers[i++] = localCertificates[n];
        }
        acceptedIssuers = issuers.clone();
    }
}
