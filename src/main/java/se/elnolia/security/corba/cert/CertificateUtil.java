package se.elnolia.security.corba.cert;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.Security;

import se.elnolia.security.corba.interceptor.TraceErrorLogger;

/**
 * Utility class for various certificate related helper methods.
 */
public class CertificateUtil {

    /**
     * Logger to use.
     */
    private static TraceErrorLogger logger = new TraceErrorLogger();

    /**
     * Static fields used for tracing.
     */
    private static final Class thisClass = CertificateUtil.class;

    /**
     * Returns a <code>KeyStore</code> for PKCS#12 objects, taken from
     * Bouncy Castle when that provider is registered.
     *
     * @return An instance of <code>KeyStore</code>.
     * @exception KeyStoreException
     *                If the <code>KeyStore</code>
     *                could not be constructed for some reason.
     */
    public static KeyStore getPKCS12KeyStore()
            throws KeyStoreException {
        // Bouncy Castle is used only when a provider named "BC" is registered. Otherwise the first
        // installed provider that offers PKCS12 is used.
        if (Security.getProvider("BC") != null) {
            logger.trace(1, thisClass, "Bouncy Castle registered getting specified Bouncy keystore");
            try {
		return KeyStore.getInstance("PKCS12", "BC");
            } catch (NoSuchProviderException e){
		// Only the message is kept, so callers see a KeyStoreException whichever branch ran.
		throw new KeyStoreException(e.getMessage());
	    }
        } else {
            return KeyStore.getInstance("PKCS12");
        }
    }
}
