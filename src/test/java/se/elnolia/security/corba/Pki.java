package se.elnolia.security.corba;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificates and key stores made at test time: a CA, the node's and a
 * user's credentials, the trusted-certificates folder, a client trust store
 * and CRLs, named to the CSU by the system properties it reads.
 */
public class Pki
{
    public static final String PASSWORD = "secret";
    /** The password ClientInit opens a se.elnolia.security.hostCredentials file with. */
    public static final String HOST_PASSWORD = "secmgmt";

    /**
     * Starts at the current time in milliseconds so serials differ between runs. Every certificate
     * and CRL file takes the next value, and revocation matches on the serial.
     */
    private static final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    public final File dir;
    public final File crlDir;
    /**
     * Field order matters: the CA is made before the node and user certificates, which it signs.
     */
    public final KeyPair caKeys = keys();
    public final X509Certificate ca = cert("CN=Test CA", caKeys, null, null, caKeys.getPrivate(), true);
    public final KeyPair nodeKeys = keys();
    public final X509Certificate node = cert("CN=node", nodeKeys, null, ca, caKeys.getPrivate(), false);
    public final KeyPair userKeys = keys();
    public final X509Certificate user = cert("CN=user", userKeys, "user1", ca, caKeys.getPrivate(), false);

    /**
     * Makes the PKI and points the CSU at it: node credentials, the trusted
     * CA, the logged-in user's credentials, the client trust store and an
     * empty CRL of the CA.
     */
    public Pki() throws Exception
    {
        // Needs the target folder to exist.
        dir = Files.createTempDirectory(new File("target").toPath(), "pki").toFile();
        crlDir = new File(dir, "crl");
        File trusted = new File(dir, "trusted");
        crlDir.mkdir();
        trusted.mkdir();
        // Only the CA goes in the trusted folder, so chains issued by other CAs are refused.
        write(new File(trusted, "ca.trustedCert"), ca.getEncoded());
        // An empty CRL of the CA, so the revocation check finds one and passes.
        crl(ca, caKeys.getPrivate());
        System.setProperty("JAVASIM", "");
        System.setProperty("javasim.trustedCertsPath", trusted.getPath());
        System.setProperty("se.elnolia.cello.pkimgmt.crlPath", crlDir.getPath());
        // A key entry with the chain node then CA, and the CA again as a trusted entry.
        System.setProperty("se.elnolia.security.nodeCredentials",
            pkcs12("node", nodeKeys.getPrivate(), PASSWORD, node, ca).getPath());
        login(user, userKeys.getPrivate());
        // With no key, every certificate becomes a trusted entry, so this store holds only the CA.
        System.setProperty("javax.net.ssl.trustStore", pkcs12("truststore", null, PASSWORD, ca).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    }

    /** Makes these the logged-in user's credentials, issued by the CA. */
    public void login(X509Certificate cert, PrivateKey key) throws Exception
    {
        System.setProperty("se.elnolia.security.login.credentials",
            pkcs12("login" + cert.getSerialNumber(), key, PASSWORD, cert, ca).getPath());
        System.setProperty("se.elnolia.security.login.password", PASSWORD);
    }

    public static KeyPair keys()
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate, self-signed when issuer is null, with a subjectUniqueID when uniqueId is set. */
    public static X509Certificate cert(String subject, KeyPair keys, String uniqueId, X509Certificate issuer,
        PrivateKey issuerKey, boolean isCa)
    {
        try
        {
            long now = System.currentTimeMillis();
            // Validity starts a minute in the past (60000 ms), so a check made at once does not
            // see the certificate as not yet valid. It ends 24 hours after now.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuer == null ? new X500Name(subject) : new X500Name(issuer.getSubjectX500Principal().getName()),
                BigInteger.valueOf(serial.incrementAndGet()), new Date(now - 60000), new Date(now + 86400000L),
                new X500Name(subject), keys.getPublic());
            if (uniqueId != null)
            {
                byte[] bytes = uniqueId.getBytes("UTF-8");
                // Bits are taken most significant first: bit 0 tests 0x80 of byte 0 and bit 9
                // tests 0x40 of byte 1. "user1" gives 40 bits.
                boolean[] bits = new boolean[bytes.length * 8];
                for (int i = 0; i < bits.length; i++)
                {
                    bits[i] = (bytes[i / 8] & (0x80 >> (i % 8))) != 0;
                }
                builder.setSubjectUniqueID(bits);
            }
            if (isCa)
            {
                // Only CA certificates get basic constraints, marked critical.
                builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            }
            return new JcaX509CertificateConverter().getCertificate(builder.build(signer(issuerKey)));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a CRL of the issuer that lists the given certificates into the CRL folder. */
    public File crl(X509Certificate issuer, PrivateKey issuerKey, X509Certificate... revoked) throws Exception
    {
        // The issuer is the subject name as encoded in the issuer's certificate.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X509CertificateHolder(issuer.getEncoded()).getSubject(),
            new Date());
        for (X509Certificate cert : revoked)
        {
            builder.addCRLEntry(cert.getSerialNumber(), new Date(), CRLReason.keyCompromise);
        }
        // File names use the shared serial, so CRLs never overwrite each other.
        File file = new File(crlDir, "crl" + serial.incrementAndGet() + ".crl");
        write(file, builder.build(signer(issuerKey)).getEncoded());
        return file;
    }

    /** Writes a PKCS#12 file with a key entry (when key is set) of the chain, else trusted entries. */
    public File pkcs12(String name, PrivateKey key, String password, X509Certificate... chain) throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A key store must be loaded, here empty, before entries can be set.
        store.load(null, null);
        if (key != null)
        {
            store.setKeyEntry(name, key, password.toCharArray(), chain);
        }
        // With a key, index 0 is the key's own certificate, so the trusted entries start at 1.
        for (int i = key == null ? 0 : 1; i < chain.length; i++)
        {
            store.setCertificateEntry("trusted" + i, chain[i]);
        }
        // Writing the same name twice replaces the earlier file.
        File file = new File(dir, name + ".p12");
        try (OutputStream out = new FileOutputStream(file))
        {
            store.store(out, password.toCharArray());
        }
        return file;
    }

    private static ContentSigner signer(PrivateKey key) throws Exception
    {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    private static void write(File file, byte[] data) throws Exception
    {
        Files.write(file.toPath(), data);
    }
}
