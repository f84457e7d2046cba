/*
 * Stand-in for the SSU login services of the node platform (a sign-in
 * service, not rebuilt here): the credentials of a logged-in user.
 */
package se.elnolia.security.login.creds;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * The credentials of a logged-in user.
 */
public class Credentials
{
    private final Certificate[] certificateChain;
    private final Certificate[] trustedCertificates;
    private final PrivateKey privateKey;

    public Credentials(Certificate[] certificateChain, Certificate[] trustedCertificates, PrivateKey privateKey)
    {
        this.certificateChain = certificateChain;
        this.trustedCertificates = trustedCertificates;
        this.privateKey = privateKey;
    }

    /**
     * @return the user's certificate chain, the user's certificate first
     */
    public Certificate[] getCertificateChain()
    {
        return certificateChain;
    }

    /**
     * @return the certificates the user trusts
     */
    public Certificate[] getTrustedCertificates()
    {
        return trustedCertificates;
    }

    /**
     * @return the user's private key
     */
    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }
}
