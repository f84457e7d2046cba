/*
 * Stand-in for the SSL security layer of the ORB product the CSU was written
 * for (not available): the client side SSL current, handing the transport to
 * JSSE through JacORB's socket factory plug points.
 */
package com.prismtech.corba.security;

import java.security.SecureRandom;

import javax.net.ssl.X509TrustManager;

/**
 * The SSL current of the client side, registered as "SSLClientCurrent".
 */
public interface SSLClientCurrent extends org.omg.CORBA.Object
{
    void setSecureRandom(SecureRandom random);

    /**
     * Sets the PKCS#12 key store holding this side's key entry.
     */
    void setPKCS12Keystore(byte[] pkcs12, char[] keyPassword, char[] storePassword);

    void setTrustManagers(X509TrustManager[] trustManagers);

    /**
     * Sets the plug-in through which the PKCS#12 key store is loaded.
     */
    void setKeyStorePlugin(KeyStorePlugin plugin);
}
