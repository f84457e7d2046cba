/*
 * Checks which identity a client ORB with authentication on starts as, by reading the local
 * principal from its security Current. It starts as the logged-in user, or as the host credentials
 * file named by a system property when one is set. Starting fails when neither the application
 * server entry nor the login credentials give any.
 */
package se.elnolia.security.corba;

import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;

/**
 * A client ORB with security on starts with the logged-in user's
 * credentials, or with the host credentials file its ORB properties name.
 */
public class SecureClientStartTest
{
    private static Pki pki;

    @BeforeClass
    public static void makePki() throws Exception
    {
        pki = new Pki();
        System.setProperty("se.elnolia.security.ssu.authenticationenabled", "true");
    }

    private static String localPrincipal(ORB orb) throws Exception
    {
        return ((Current) orb.resolve_initial_references("OMSecSecurityCurrent")).getLocalPrincipal().getName();
    }

    @Test
    public void startsWithTheLoggedInUsersCredentials() throws Exception
    {
        // CN=user comes from the credentials pki logs in with.
        assertEquals("CN=user", localPrincipal(TestCaller.startOrb(false)));
    }

    @Test
    public void startsWithTheHostCredentialsFile() throws Exception
    {
        KeyPair keys = Pki.keys();
        // A host certificate without a unique ID, stored in a PKCS12 file under HOST_PASSWORD.
        X509Certificate host = Pki.cert("CN=host", keys, null, pki.ca, pki.caKeys.getPrivate(), false);
        System.setProperty("se.elnolia.security.hostCredentials",
            pki.pkcs12("host", keys.getPrivate(), Pki.HOST_PASSWORD, host, pki.ca).getPath());
        try
        {
            assertEquals("CN=host", localPrincipal(TestCaller.startOrb(false)));
        }
        finally
        {
            // Cleared so later client ORBs go back to the login credentials.
            System.clearProperty("se.elnolia.security.hostCredentials");
        }
    }

    @Test
    public void failsWithoutCredentials()
    {
        System.setProperty("se.elnolia.security.onapplicationserver", "true");
        System.setProperty("se.elnolia.security.display_name", "nobody");
        // On an application server with display name "nobody", no credentials match and the start
        // fails.
        TestCaller.assertStartFails(false, "Could not get credentials");
        System.clearProperty("se.elnolia.security.onapplicationserver");

        // clearProperty returns the old path, which is put back once the failure is checked.
        String credentials = System.clearProperty("se.elnolia.security.login.credentials");
        TestCaller.assertStartFails(false, "did not contain any credentials");
        System.setProperty("se.elnolia.security.login.credentials", credentials);
    }
}
