/*
 * Runs a server ORB and a client ORB in one JVM with security OFF and allows only the operation
 * "allowed". Checks made by the access check are recorded in TestCaller.asked, and both tests read
 * that shared list.
 */
package se.elnolia.security.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;

/**
 * A server ORB with security off authorises each call for the level-1
 * user through the AccessControlEnabler; in-process calls carry the shared
 * secret and pass.
 */
public class Level1AccessTest
{
    private static ORB server;
    private static org.omg.CORBA.Object target;
    private static ORB client;

    @BeforeClass
    public static void start() throws Exception
    {
        ORBInit.setCorbaSecurityState("OFF");
        server = TestCaller.startOrb(true);
        target = TestCaller.activate(server, orb -> "");
        client = TestCaller.startOrb(false);
        TestCaller.allowed.add("allowed");
    }

    @Test
    public void allowsAndDeniesCallsOfTheLevel1User()
    {
        // Converting to a string and back through the client ORB makes the call leave the client
        // ORB instead of reaching the server's object directly.
        org.omg.CORBA.Object remote = client.string_to_object(server.object_to_string(target));
        assertEquals("allowed ", TestCaller.call(client, remote, "allowed"));
        assertEquals("seclevel1user null IDL:Test:1.0 allowed", TestCaller.asked.get(0));
        try
        {
            TestCaller.call(client, remote, "denied");
            fail("denied operation passed");
        }
        catch (NO_PERMISSION e)
        {
            // A refused call is expected as NO_PERMISSION with minor code 10000.
            assertEquals(10000, e.minor);
        }
    }

    @Test
    public void inProcessCallPassesWithoutAsking()
    {
        int before = TestCaller.asked.size();
        assertEquals("denied ", TestCaller.call(server, target, "denied"));
        // The count must not grow. That means the call on the server's own reference reached the
        // servant without an access check, although "denied" is not allowed.
        assertEquals(before, TestCaller.asked.size());
    }
}
