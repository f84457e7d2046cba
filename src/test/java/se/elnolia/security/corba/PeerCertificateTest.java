/*
 * Builds a test PKI once and checks the server-side and client-side trust managers opened from the
 * node credentials, plus the key store plugin. The server side must accept chains from the trusted
 * CA. It must refuse a revoked leaf, a revoked CA, an unknown CA and a missing CRL folder, each
 * with its own message. The client side must accept the node's and the user's chains, refuse null
 * or empty chains, and refuse a leaf not signed by the CA after it. Revocation comes from CRL
 * files written into the PKI's CRL folder and deleted after each check.
 */
package se.elnolia.security.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.BeforeClass;
import org.junit.Test;

import se.elnolia.security.corba.cert.KeyStorePluginImpl;
import se.elnolia.security.corba.cert.X509ClientTrustManager;
import se.elnolia.security.corba.cert.X509ServerTrustManager;

/**
 * The checks of the peer's certificate chain in the TLS handshakes.
 */
public class PeerCertificateTest
{
    private static Pki pki;
    private static X509ServerTrustManager serverTrust;
    private static X509ClientTrustManager clientTrust;

    @BeforeClass
    public static void makePki() throws Exception
    {
        pki = new Pki();
        // Pki's constructor set this to the node's PKCS#12 file, so both trust managers open the
        // same store with Pki.PASSWORD.
        String node = System.getProperty("se.elnolia.security.nodeCredentials");
        serverTrust = new X509ServerTrustManager(node, Pki.PASSWORD);
        clientTrust = new X509ClientTrustManager(node, Pki.PASSWORD);
    }

    /**
     * Passes only when the server check throws a CertificateException whose message contains
     * reason; an accepted chain fails the test.
     */
    private static void assertRefused(X509Certificate[] chain, String reason)
    {
        try
        {
            serverTrust.checkClientTrusted(chain, "RSA");
            fail("chain trusted");
        }
        catch (CertificateException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    @Test
    public void serverTrustsItsOwnChainAndChainsOfTrustedIssuers() throws Exception
    {
        serverTrust.checkClientTrusted(new X509Certificate[] {pki.node, pki.ca}, "RSA");
        serverTrust.checkClientTrusted(new X509Certificate[] {pki.user, pki.ca}, "RSA");
    }

    @Test
    public void serverRefusesRevokedAndUntrustedChains() throws Exception
    {
        // The CRL is deleted right after the check, so later checks see only the empty CRL that
        // Pki wrote at start.
        File crl = pki.crl(pki.ca, pki.caKeys.getPrivate(), pki.user);
        assertRefused(new X509Certificate[] {pki.user, pki.ca}, "Certificate has been revoked");
        crl.delete();

        crl = pki.crl(pki.ca, pki.caKeys.getPrivate(), pki.ca);
        // Revoking the CA itself must give this message, even though the chain holds only the user
        // certificate.
        assertRefused(new X509Certificate[] {pki.user}, "Trusted Certificate has been revoked");
        crl.delete();

        KeyPair otherKeys = Pki.keys();
        // A self-signed CA that is not in the trusted folder, plus a leaf it signs, form a chain
        // with no trusted anchor.
        X509Certificate other = Pki.cert("CN=Other CA", otherKeys, null, null, otherKeys.getPrivate(), true);
        KeyPair keys = Pki.keys();
        X509Certificate stranger = Pki.cert("CN=stranger", keys, "s1", other, otherKeys.getPrivate(), false);
        assertRefused(new X509Certificate[] {stranger, other}, "No trusted certificate found");

        String crlPath = System.getProperty("se.elnolia.cello.pkimgmt.crlPath");
        // A CRL path that does not exist must make the check fail rather than skip revocation. The
        // old path is put back afterwards.
        System.setProperty("se.elnolia.cello.pkimgmt.crlPath", new File(pki.dir, "missing").getPath());
        assertRefused(new X509Certificate[] {pki.user, pki.ca}, "PKIClient Issue");
        System.setProperty("se.elnolia.cello.pkimgmt.crlPath", crlPath);
    }

    @Test
    public void clientTrustsServersWithItsOwnOrATrustedChain() throws Exception
    {
        clientTrust.checkServerTrusted(new X509Certificate[] {pki.node, pki.ca}, "RSA");
        // The user certificate alone, without its CA, is accepted. The next line expects the
        // accepted issuers to include both the CA and the node certificate.
        clientTrust.checkServerTrusted(new X509Certificate[] {pki.user}, "RSA");
        assertTrue(Arrays.asList(clientTrust.getAcceptedIssuers()).containsAll(Arrays.asList(pki.ca, pki.node)));
        // Null and an empty array must both be refused with the same IllegalArgumentException, not
        // a CertificateException.
        for (X509Certificate[] chain : new X509Certificate[][] {null, {}})
        {
            try
            {
                clientTrust.checkServerTrusted(chain, "RSA");
                fail("no chain trusted");
            }
            catch (IllegalArgumentException e)
            {
                assertEquals("Null or zero-length parameters!!", e.getMessage());
            }
        }
    }

    @Test
    public void clientRefusesAForeignLeafAboveItsOwnCertificate() throws Exception
    {
        KeyPair otherKeys = Pki.keys();
        X509Certificate other = Pki.cert("CN=Other CA", otherKeys, null, null, otherKeys.getPrivate(), true);
        KeyPair keys = Pki.keys();
        // The stranger is signed with the other CA's key but placed above the test CA, so
        // verifying it against that CA fails on the signature.
        X509Certificate stranger = Pki.cert("CN=stranger", keys, null, other, otherKeys.getPrivate(), false);
        try
        {
            clientTrust.checkServerTrusted(new X509Certificate[] {stranger, pki.ca}, "RSA");
            fail("foreign leaf trusted");
        }
        catch (CertificateException e)
        {
            assertEquals("Certificate could not be verified; invalid signature", e.getMessage());
        }
    }

    @Test
    public void keyStorePluginRefusesBrokenKeyStoresAndExpiredCertificates() throws Exception
    {
        KeyStorePluginImpl plugin = new KeyStorePluginImpl();
        // Three bytes that form no key store; both forms of getKeyStore are expected to return
        // null rather than throw.
        byte[] broken = {1, 2, 3};
        assertNull(plugin.getKeyStore(broken, Pki.PASSWORD.toCharArray()));
        assertNull(plugin.getKeyStore(broken, Pki.PASSWORD.toCharArray(), "PKCS12", null));
        plugin.validate(pki.node);
        // Self-signed with the node key and valid only for the first day from the epoch (86400000
        // ms), so validate must throw CertificateExpiredException.
        X509Certificate expired = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
            new X500Name("CN=expired"), BigInteger.ONE, new Date(0), new Date(86400000L), new X500Name("CN=expired"),
            pki.nodeKeys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.nodeKeys.getPrivate())));
        try
        {
            plugin.validate(expired);
            fail("expired certificate valid");
        }
        catch (CertificateExpiredException e)
        {
        }
    }
}
