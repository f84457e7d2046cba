/*
 * Stand-in for the PKI management client of the node platform (not available
 * outside the node). It answers revocation questions from the X.509 CRL files
 * in the folder named by the system property se.elnolia.cello.pkimgmt.crlPath;
 * a CRL is used only when its signature verifies with its issuer's key. There
 * is no OCSP here.
 */
package se.elnolia.cello.pkimgmt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the PKI management revocation service.
 */
public class PkiClient
{
    /** System property naming the folder of the CRL files. */
    public static final String CRL_PATH = "se.elnolia.cello.pkimgmt.crlPath";

    public static final int OK = 0;
    public static final int REVOKED = 1;
    public static final int TRUSTED_CERT_REVOKED = 2;
    public static final int DONT_KNOW = 3;

    /**
     * Gets the revocation status of a peer certificate chain.
     *
     * @param peerChain the chain the peer presented, its own certificate first
     * @param trustedCert the trusted certificate that issued the chain
     * @param ocspOnly 1 to ask OCSP only
     * @return OK, REVOKED (a certificate of the chain is revoked),
     *         TRUSTED_CERT_REVOKED or DONT_KNOW (no CRL of the issuer)
     * @throws PkiClientException if the folder or a CRL can't be read
     */
    public int getRevocStatus(X509Certificate[] peerChain, X509Certificate trustedCert, int ocspOnly)
        throws PkiClientException
    {
        String path = System.getProperty(CRL_PATH);
        if (ocspOnly == 1 || path == null)
        {
            return DONT_KNOW;
        }
        List<X509Certificate> issuers = new ArrayList<X509Certificate>();
        for (int i = 0; i < peerChain.length; i++)
        {
            issuers.add(peerChain[i]);
        }
        issuers.add(trustedCert);

        List<X509CRL> crls = readCrls(path, issuers);
        boolean issuerCrlFound = false;
        for (X509CRL crl : crls)
        {
            for (int i = 0; i < peerChain.length; i++)
            {
                if (crl.isRevoked(peerChain[i]))
                {
                    return REVOKED;
                }
            }
            issuerCrlFound |= crl.getIssuerX500Principal().equals(peerChain[0].getIssuerX500Principal());
        }
        for (X509CRL crl : crls)
        {
            if (crl.isRevoked(trustedCert))
            {
                return TRUSTED_CERT_REVOKED;
            }
        }
        return issuerCrlFound ? OK : DONT_KNOW;
    }

    /**
     * Reads the CRLs of the folder whose signature verifies with the key of
     * one of the given issuers.
     */
    private List<X509CRL> readCrls(String path, List<X509Certificate> issuers) throws PkiClientException
    {
        File[] files = new File(path).listFiles();
        if (files == null)
        {
            throw new PkiClientException("Could not read CRL folder " + path);
        }
        List<X509CRL> verified = new ArrayList<X509CRL>();
        for (int i = 0; i < files.length; i++)
        {
            if (!files[i].isFile())
            {
                continue;
            }
            try (InputStream in = new FileInputStream(files[i]))
            {
                for (CRL crl : CertificateFactory.getInstance("X.509").generateCRLs(in))
                {
                    X509CRL x509Crl = (X509CRL) crl;
                    for (X509Certificate issuer : issuers)
                    {
                        if (issuer.getSubjectX500Principal().equals(x509Crl.getIssuerX500Principal())
                            && verifies(x509Crl, issuer))
                        {
                            verified.add(x509Crl);
                            break;
                        }
                    }
                }
            }
            catch (IOException | GeneralSecurityException e)
            {
                throw new PkiClientException("Could not read CRL " + files[i] + ": " + e);
            }
        }
        return verified;
    }

    private static boolean verifies(X509CRL crl, X509Certificate issuer)
    {
        try
        {
            crl.verify(issuer.getPublicKey());
            return true;
        }
        catch (GeneralSecurityException e)
        {
            return false;
        }
    }
}
