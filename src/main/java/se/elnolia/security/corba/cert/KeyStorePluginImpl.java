package se.elnolia.security.corba.cert;

import com.prismtech.corba.security.KeyStorePlugin;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import se.elnolia.security.corba.interceptor.TraceErrorLogger;

/**
 * Plugin implementation used for creating keystores.
 * <p>
 * Provides methods for getting an instance of <code>java.security.KeyStore</code>.
 */
public class KeyStorePluginImpl implements KeyStorePlugin {

    /**
     * (3600 - 1) * 1000 = 3,599,000 ms. Validity checks are skipped only while the clock reads
     * less than 59 min 59 s past the epoch.
     */
    private static final long GRACE_PERIOD_MILLIS = (60 * 60 - 1) * 1000;

    /**
     * Logger to use.
     */
    private static TraceErrorLogger logger = new TraceErrorLogger();

    /**
     * Constructor.
     */
    public KeyStorePluginImpl() {
    }

    /**
     * Get a PKCS#12 KeyStore instance loaded from the given data.
     * @param cert the keystore data
     * @param passwd password for the keystore
     * @return the KeyStore, or null if it could not be loaded
     */
    public KeyStore getKeyStore(byte[] cert, char[] passwd) {
        logger.trace(1, this.getClass(), "getKeyStore");
        KeyStore ks = null;
        try {
            ks = CertificateUtil.getPKCS12KeyStore();
            ks.load(new ByteArrayInputStream(cert), passwd);
            logger.trace(1, this.getClass(), "Returning keystore with size "+ks.size());
        } catch (Throwable ex) {
            // Every Throwable ends here, including Errors and the NullPointerException raised for
            // null data. Callers get null instead of an exception and must check for it.
            logger.trace(1, this.getClass(), "getKeyStore failed: "+ex.getMessage());
            ks = null;
        }
        return ks;
    }

    /**
     * Get a KeyStore instance of the given type loaded from the given data.
     * @param certs the keystore data
     * @param passwd password for the keystore
     * @param type the KeyStore type
     * @param provider the KeyStore provider, or null for the default
     * @return the KeyStore, or null if it could not be loaded
     */
    public KeyStore getKeyStore(byte[] certs, char[] passwd, String type, String provider) {
        KeyStore keyStore = null;
        logger.trace(1, this.getClass(), "getKeyStore " + type + " " + provider);
        try {
            // A null provider lets KeyStore pick the first registered provider for the type. An
            // unknown type or provider is caught below and yields null.
            if (provider==null) {
                logger.trace(1, this.getClass(), "No provider given using default");
                keyStore = KeyStore.getInstance(type);
            }else {
                keyStore = KeyStore.getInstance(type, provider);
            }
            keyStore.load(new ByteArrayInputStream(certs), passwd );
            logger.trace(1, this.getClass(), "Returning keystore with size "+keyStore.size());
        }catch (Throwable ex) {
            logger.trace(1, this.getClass(), "getKeyStore failed: "+ex.getMessage());
            keyStore = null;
        }
        return keyStore;
    }

    /**
     * Validate the specified certificate.
     *
     * @param cert
     *                The certificate to validate.
     * @throws CertificateException if the certificate is expired or not yet valid
     */
    public void validate(X509Certificate cert) throws CertificateException {
        // Once past the grace period, an expired or not-yet-valid certificate raises a
        // CertificateException subclass.
        if (System.currentTimeMillis() > GRACE_PERIOD_MILLIS) {
            cert.checkValidity();
        }
    }
}
