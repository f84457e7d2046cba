/*
 * Runs one secure server ORB and servant and calls it from secure client ORBs. The checks cover
 * what the server's security Current reports, what TestCaller's AccessControlEnabler was asked,
 * what was logged, and which NO_PERMISSION minor code a refused call carries. The servant replies
 * with the operation name followed by the AIC, connection principal, local principal and acting
 * principal's unique ID as the server sees them, so each reply string traces the security state of
 * one call. The system properties in start are set before the server ORB starts; tests that change
 * which credentials pki is logged in with, or the delegation state, restore them in finally, so
 * the other tests still run as CN=user.
 */
package se.elnolia.security.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;

/**
 * A secure server and a secure client ORB;
 * the call goes over TLS, the server's Current knows the client, the AIC
 * crosses, level 2 authorises the client's unique ID and the TLS session is
 * logged.
 */
public class SecureCallTest
{
    /**
     * Shared PKI; pki.login decides the credentials that client ORBs started after it use.
     */
    private static Pki pki;
    private static ORB server;
    private static org.omg.CORBA.Object target;

    @BeforeClass
    public static void start() throws Exception
    {
        pki = new Pki();
        System.setProperty("se.elnolia.security.ssu.authenticationenabled", "true");
        System.setProperty("se.elnolia.security.authorizationinterceptor", "true");
        System.setProperty("se.elnolia.security.corba.networklistener", "true");
        // one request thread: each request is served on the thread of the one before
        System.setProperty("jacorb.poa.thread_pool_min", "1");
        System.setProperty("jacorb.poa.thread_pool_max", "1");
        server = TestCaller.startOrb(true);
        // The reply for "allowed" from a client with AIC "aic-1" reads "allowed aic-1 CN=user
        // CN=node user1". If reading the Current fails, the exception text becomes the reply, so a
        // failed assertEquals shows the cause.
        target = TestCaller.activate(server, orb -> {
            try
            {
                // Resolved inside each request, so it reflects the call being served on that
                // request thread.
                Current current = (Current) orb.resolve_initial_references("OMSecSecurityCurrent");
                return current.getAIC() + " " + current.getConnectionPrincipal() + " " + current.getLocalPrincipal()
                    + " " + current.getUniqueID(current.getActingPrincipal());
            }
            catch (Exception e)
            {
                return e.toString();
            }
        });
        // Only "allowed" is in the enabler's set; "denied" is refused by the enabler.
        TestCaller.allowed.add("allowed");
        // Set after the server ORB has started, so only ORBs started later see it on.
        System.setProperty("se.elnolia.security.port_daemon", "on");
    }

    @Test
    public void callCrossesTlsWithTheAic() throws Exception
    {
        // A fresh client ORB started with the credentials pki is logged in with, here CN=user.
        ORB client = TestCaller.startOrb(false);
        // The reference crosses as a string, as it would between processes.
        org.omg.CORBA.Object remote = client.string_to_object(server.object_to_string(target));
        Current current = (Current) client.resolve_initial_references("OMSecSecurityCurrent");
        Context context = (Context) client.resolve_initial_references("OMSecSecurityContext");
        assertTrue(context.isSecure(remote));
        current.setAIC("aic-1");
        // The AIC crossed; CN=user is the client certificate on the TLS connection, CN=node the
        // server's own principal and user1 the client's unique ID.
        assertEquals("allowed aic-1 CN=user CN=node user1", TestCaller.call(client, remote, "allowed"));
        // Per TestCaller's format "policyId subjectId resourcePath operation", the last check has
        // policyId user1, subjectId null and, as the resource, the repository ID the servant's
        // _all_interfaces gives.
        assertEquals("user1 null IDL:Test:1.0 allowed", TestCaller.asked.get(TestCaller.asked.size() - 1));
        assertTrue(TestCaller.logged.toString(), TestCaller.logged.stream().anyMatch(
            entry -> entry.matches("logSSLSessionCreated \\[127.0.0.1, .*, CN=node\\]")));
        try
        {
            TestCaller.call(client, remote, "denied");
            fail("denied operation passed");
        }
        catch (NO_PERMISSION e)
        {
            // Minor code 10000 marks an operation the enabler refused.
            assertEquals(10000, e.minor);
        }
        // After unsetAIC the reply shows null where the AIC was.
        current.unsetAIC();
        assertEquals("allowed null CN=user CN=node user1", TestCaller.call(client, remote, "allowed"));
    }

    @Test
    public void clientCertificateWithoutUniqueIdIsRefused() throws Exception
    {
        // The certificate has no unique ID (null) but is signed by the same CA as the others, so
        // the refusal comes from the missing ID and not from trust.
        java.security.KeyPair keys = Pki.keys();
        // Logged in before the client ORB starts, so that ORB uses this certificate.
        pki.login(Pki.cert("CN=anonymous", keys, null, pki.ca, pki.caKeys.getPrivate(), false), keys.getPrivate());
        ORB client = TestCaller.startOrb(false);
        try
        {
            TestCaller.call(client, client.string_to_object(server.object_to_string(target)), "allowed");
            fail("call without unique ID passed");
        }
        catch (NO_PERMISSION e)
        {
            // Minor code 10001 marks a client certificate without a unique ID, unlike 10000 for a
            // refused operation.
            assertEquals(10001, e.minor);
        }
        finally
        {
            // Restores the user login whatever the outcome, so later tests start as CN=user.
            pki.login(pki.user, pki.userKeys.getPrivate());
        }
    }

    @Test
    public void inProcessCallWithTheNodesOwnChainPasses()
    {
        // The server ORB calls its own target, and the enabler's log must not grow, so "denied"
        // passes without an authorisation check.
        int before = TestCaller.asked.size();
        // The connection principal is the node's own CN=node and there is no unique ID, hence
        // null.
        assertEquals("denied null CN=node CN=node null", TestCaller.call(server, target, "denied"));
        assertEquals(before, TestCaller.asked.size());
    }

    @Test
    public void failedInProcessCallLeavesNoDelegationBehind() throws Exception
    {
        // Delegation is set on the server's Current for this thread before the in-process call.
        Current current = (Current) server.resolve_initial_references("OMSecSecurityCurrent");
        current.setDelegatedPrincipal(TestCaller.delegated);
        try
        {
            // With a delegated principal set, the same in-process "denied" call is checked and
            // refused with 10000.
            TestCaller.call(server, target, "denied");
            fail("denied operation passed");
        }
        catch (NO_PERMISSION e)
        {
            assertEquals(10000, e.minor);
        }
        try
        {
            ORB client = TestCaller.startOrb(false);
            org.omg.CORBA.Object remote = client.string_to_object(server.object_to_string(target));
            // With the pool at one thread, this request runs on the thread the failed call used;
            // user1 rather than delegate1 shows no delegation remained there.
            assertEquals("allowed null CN=user CN=node user1", TestCaller.call(client, remote, "allowed"));
        }
        finally
        {
            // Unset in finally so later tests on the server thread run without delegation.
            current.unsetDelegatedPrincipal();
        }
    }

    @Test
    public void applicationServerCallsWithTheCredentialsOfItsDisplayName() throws Exception
    {
        KeyPair keys = Pki.keys();
        // An application certificate with unique ID app1, signed by the test CA.
        X509Certificate app = Pki.cert("CN=app", keys, "app1", pki.ca, pki.caKeys.getPrivate(), false);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The file holds two key entries, "user" and "app"; the expected CN=app shows the entry
        // matching display_name "app" is the one used.
        store.setKeyEntry("user", pki.userKeys.getPrivate(), Pki.PASSWORD.toCharArray(), new Certificate[] {pki.user, pki.ca});
        store.setKeyEntry("app", keys.getPrivate(), Pki.PASSWORD.toCharArray(), new Certificate[] {app, pki.ca});
        File file = new File(pki.dir, "appserver.p12");
        try (OutputStream out = new FileOutputStream(file))
        {
            store.store(out, Pki.PASSWORD.toCharArray());
        }
        // Client ORBs started after this read their credentials from the new PKCS12 file.
        System.setProperty("se.elnolia.security.login.credentials", file.getPath());
        System.setProperty("se.elnolia.security.onapplicationserver", "true");
        System.setProperty("se.elnolia.security.display_name", "app");
        try
        {
            ORB client = TestCaller.startOrb(false);
            org.omg.CORBA.Object remote = client.string_to_object(server.object_to_string(target));
            assertEquals("allowed null CN=app CN=node app1", TestCaller.call(client, remote, "allowed"));
        }
        finally
        {
            System.clearProperty("se.elnolia.security.onapplicationserver");
            // Logging the user back in restores the credentials later tests start with.
            pki.login(pki.user, pki.userKeys.getPrivate());
        }
    }
}
