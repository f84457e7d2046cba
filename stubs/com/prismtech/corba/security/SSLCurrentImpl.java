/*
 * Stand-in for the SSL security layer of the ORB product the CSU was written
 * for (not available): the SSL currents, which hold what the CSU sets on them
 * and make the JSSE context of the socket factories from it.
 */
package com.prismtech.corba.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.omg.CORBA.LocalObject;

/**
 * The SSL current of one side, client or server.
 */
public class SSLCurrentImpl extends LocalObject implements SSLServerCurrent
{
    private SecureRandom random;
    private byte[] pkcs12;
    private char[] keyPassword;
    private char[] storePassword;
    private X509TrustManager[] trustManagers;
    private KeyStorePlugin plugin;
    /** The principal of the key entry, found once the key store is set. */
    private Principal localPrincipal;

    /** The chain the TLS peer of the request served on this thread presented. */
    private final ThreadLocal<X509Certificate[]> clientChain = new ThreadLocal<X509Certificate[]>();

    public void setSecureRandom(SecureRandom random)
    {
        this.random = random;
    }

    public void setPKCS12Keystore(byte[] pkcs12, char[] keyPassword, char[] storePassword)
    {
        this.pkcs12 = pkcs12;
        this.keyPassword = keyPassword;
        this.storePassword = storePassword;
        localPrincipal = null;
    }

    public void setTrustManagers(X509TrustManager[] trustManagers)
    {
        this.trustManagers = trustManagers;
    }

    public void setKeyStorePlugin(KeyStorePlugin plugin)
    {
        this.plugin = plugin;
        localPrincipal = null;
    }

    public Principal getLocalPrincipal()
    {
        if (localPrincipal == null)
        {
            localPrincipal = findLocalPrincipal();
        }
        return localPrincipal;
    }

    private Principal findLocalPrincipal()
    {
        try
        {
            KeyStore store = getKeyStore();
            if (store == null)
            {
                return null;
            }
            for (String alias : Collections.list(store.aliases()))
            {
                if (store.isKeyEntry(alias))
                {
                    Certificate[] chain = store.getCertificateChain(alias);
                    return new X509CertificateChainPrincipal(
                        Arrays.copyOf(chain, chain.length, X509Certificate[].class));
                }
            }
            return null;
        }
        catch (GeneralSecurityException | IOException e)
        {
            return null;
        }
    }

    public Principal getClientPrincipal()
    {
        X509Certificate[] chain = clientChain.get();
        return chain == null ? null : new X509CertificateChainPrincipal(chain);
    }

    /**
     * Records the chain the TLS peer of the request served on this thread
     * presented; null forgets it.
     */
    void setClientChain(X509Certificate[] chain)
    {
        clientChain.set(chain);
    }

    /**
     * Makes the JSSE context of this side: key managers from the PKCS#12 key
     * store set on it, its trust managers (the JDK's default trust when none
     * are set) and its random number generator.
     */
    public SSLContext createContext() throws GeneralSecurityException, IOException
    {
        KeyManager[] keyManagers = null;
        KeyStore store = getKeyStore();
        if (store != null)
        {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, keyPassword);
            keyManagers = factory.getKeyManagers();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers, trustManagers, random);
        return context;
    }

    private KeyStore getKeyStore() throws GeneralSecurityException, IOException
    {
        if (pkcs12 == null)
        {
            return null;
        }
        if (plugin != null)
        {
            KeyStore store = plugin.getKeyStore(pkcs12, storePassword);
            if (store == null)
            {
                throw new KeyStoreException("The key store plug-in could not load the key store");
            }
            return store;
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(pkcs12), storePassword);
        return store;
    }
}
