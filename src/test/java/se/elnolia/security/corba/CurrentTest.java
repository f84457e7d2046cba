/*
 * Starts one client ORB with authentication enabled against a freshly made PKI and resolves its
 * Security Current once for all tests. Because the Current is static and shared, each test that
 * sets a delegated principal or an AIC unsets it before it ends.
 */
package se.elnolia.security.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;

/**
 * The rules of the Security Current and Context of a secure client ORB.
 */
public class CurrentTest
{
    private static ORB orb;
    private static Current current;

    @BeforeClass
    public static void start() throws Exception
    {
        // Kept only for its side effect. It sets the system properties that point the security
        // code at new credentials, so it must run before the ORB starts.
        new Pki();
        System.setProperty("se.elnolia.security.ssu.authenticationenabled", "true");
        orb = TestCaller.startOrb(false);
        current = (Current) orb.resolve_initial_references("OMSecSecurityCurrent");
    }

    @Test
    public void actingPrincipalIsTheDelegatedOneElseTheLocalOne()
    {
        // With no delegate set, the acting principal is the local one, from the logged-in user
        // credentials.
        assertEquals(current.getLocalPrincipal(), current.getActingPrincipal());
        assertTrue(current.isLocal());
        current.setDelegatedPrincipal(TestCaller.delegated);
        try
        {
            assertSame(TestCaller.delegated, current.getActingPrincipal());
            assertFalse(current.isLocal());
        }
        finally
        {
            current.unsetDelegatedPrincipal();
        }
        assertEquals(current.getLocalPrincipal(), current.getActingPrincipal());
    }

    @Test
    public void uniqueIdComesFromSubjectUniqueIdOrCsuPrincipal()
    {
        // Pki issues the logged-in user's certificate with subjectUniqueID user1, which is the ID
        // expected here.
        assertEquals("user1", current.getUniqueID(current.getLocalPrincipal()));
        assertEquals("delegate1", current.getUniqueID(TestCaller.delegated));
        // A principal made from a lambda carries no certificate, so no unique ID is expected.
        assertNull(current.getUniqueID(() -> "plain"));
    }

    @Test
    public void aicBelongsToItsThread() throws Exception
    {
        current.setAIC("mine");
        AtomicReference<String> other = new AtomicReference<String>("unset");
        Thread thread = new Thread(() -> other.set(current.getAIC()));
        thread.start();
        thread.join();
        // The reference starts at "unset", so null proves the other thread ran and saw no AIC, not
        // just that it never ran.
        assertNull(other.get());
        assertEquals("mine", current.getAIC());
        current.unsetAIC();
        assertNull(current.getAIC());
    }

    @Test
    public void plainReferenceIsNotSecure() throws Exception
    {
        Context context = (Context) orb.resolve_initial_references("OMSecSecurityContext");
        assertFalse(context.isSecure(orb.string_to_object("corbaloc:iiop:1.2@127.0.0.1:2809/Plain")));
    }
}
