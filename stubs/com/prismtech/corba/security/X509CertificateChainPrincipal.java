/*
 * Stand-in for the SSL security layer of the ORB product the CSU was written
 * for (not available): a principal made of an X.509 certificate chain.
 */
package com.prismtech.corba.security;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * A principal over an X.509 certificate chain, named by the subject of its
 * first certificate.
 */
public class X509CertificateChainPrincipal implements Principal
{
    private final X509Certificate[] chain;

    public X509CertificateChainPrincipal(X509Certificate[] chain)
    {
        this.chain = chain;
    }

    public X509Certificate[] getCertificateChain()
    {
        return chain;
    }

    public String getName()
    {
        return chain[0].getSubjectX500Principal().getName();
    }

    public boolean equals(Object other)
    {
        return other instanceof X509CertificateChainPrincipal
            && Arrays.equals(chain, ((X509CertificateChainPrincipal) other).chain);
    }

    public int hashCode()
    {
        return Arrays.hashCode(chain);
    }

    public String toString()
    {
        return getName();
    }
}
