/*
 * Stand-in for the SSL security layer of the ORB product the CSU was written
 * for (not available): the plug-in through which key stores are loaded.
 */
package com.prismtech.corba.security;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Creates key stores for the SSL layer.
 */
public interface KeyStorePlugin
{
    KeyStore getKeyStore(byte[] cert, char[] passwd);

    KeyStore getKeyStore(byte[] certs, char[] passwd, String type, String provider);

    void validate(X509Certificate cert) throws CertificateException;
}
