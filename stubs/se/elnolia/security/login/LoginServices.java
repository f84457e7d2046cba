/*
 * Stand-in for the SSU login services of the node platform (a sign-in
 * service, not rebuilt here). No one logs in: the logged-in user's credentials
 * are the key entry of the PKCS#12 file named by the system property
 * se.elnolia.security.login.credentials, opened with the password in
 * se.elnolia.security.login.password, and its trusted-certificate entries.
 */
package se.elnolia.security.login;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.elnolia.security.login.creds.Credentials;
import se.elnolia.security.login.creds.CredentialsException;

/**
 * The login services of the SSU.
 */
public class LoginServices
{
    public static final String CREDENTIALS_FILE = "se.elnolia.security.login.credentials";
    public static final String CREDENTIALS_PASSWORD = "se.elnolia.security.login.password";

    /**
     * @return the credentials of the logged-in user, null when no one is logged in
     * @throws CredentialsException if the credentials can't be read
     */
    public Credentials getCredentials() throws CredentialsException
    {
        return getCredentials(null);
    }

    /**
     * @param displayName the alias of the user's key entry, null for the first one
     * @return the credentials of that user, null when no one is logged in
     * @throws CredentialsException if the credentials can't be read or the user has none
     */
    public Credentials getCredentials(String displayName) throws CredentialsException
    {
        String file = System.getProperty(CREDENTIALS_FILE);
        if (file == null)
        {
            return null;
        }
        char[] password = System.getProperty(CREDENTIALS_PASSWORD, "").toCharArray();
        try (InputStream in = new FileInputStream(file))
        {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            String keyAlias = displayName;
            List<Certificate> trusted = new ArrayList<Certificate>();
            for (String alias : Collections.list(store.aliases()))
            {
                if (store.isCertificateEntry(alias))
                {
                    trusted.add(store.getCertificate(alias));
                }
                else if (keyAlias == null && store.isKeyEntry(alias))
                {
                    keyAlias = alias;
                }
            }
            if (keyAlias == null || !store.isKeyEntry(keyAlias))
            {
                throw new CredentialsException("No credentials for " + displayName + " in " + file);
            }
            return new Credentials(store.getCertificateChain(keyAlias),
                                   trusted.toArray(new Certificate[trusted.size()]),
                                   (PrivateKey) store.getKey(keyAlias, password));
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new CredentialsException("Could not read credentials from " + file + ": " + e);
        }
    }
}
