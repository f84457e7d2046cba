/*
 * Turns the network listener on and security off for the whole class, then inspects
 * TestCaller.logged, the record of SecurityLogger calls. One test makes a real call between two
 * ORBs and looks for TCP open and close entries. The other feeds a NetworkListener synthetic SSL
 * events to check which logger method each message selects and how long messages are cut.
 */
package se.elnolia.security.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Collections;

import javax.net.ssl.SSLException;

import org.jacorb.orb.listener.SSLSessionEvent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;

/**
 * With the network listener on, JacORB's network events reach the
 * application's SecurityLogger.
 */
public class NetworkEventsTest
{
    @BeforeClass
    public static void start()
    {
        System.setProperty("se.elnolia.security.corba.networklistener", "true");
        ORBInit.setCorbaSecurityState("OFF");
    }

    private static String lastLogged()
    {
        // On an empty list this is get(-1) and throws IndexOutOfBoundsException, so each caller
        // logs something first.
        return TestCaller.logged.get(TestCaller.logged.size() - 1);
    }

    @Test
    public void tcpConnectionsOpenedAndClosedAreLogged() throws Exception
    {
        ORB server = TestCaller.startOrb(true);
        TestCaller.allowed.add("op");
        String ior = server.object_to_string(TestCaller.activate(server, orb -> ""));
        ORB client = TestCaller.startOrb(false);
        TestCaller.call(client, client.string_to_object(ior), "op");
        // Shutting the client down closes its connection, which the close entry below depends on.
        client.shutdown(true);
        assertTrue(TestCaller.logged.toString(), TestCaller.logged.stream().anyMatch(
            entry -> entry.matches("logTCPConnectionOpened \\[/?127.0.0.1, .*")));
        assertTrue(TestCaller.logged.toString(), TestCaller.logged.stream().anyMatch(
            entry -> entry.matches("logTCPConnectionClosed \\[/?127.0.0.1, .*")));
    }

    @Test
    public void sslExceptionsGoToPeerUnverifiedOrProtocol()
    {
        ORB server = TestCaller.startOrb(true);
        NetworkListener listener = new NetworkListener();
        for (String message : new String[] {"untrusted client cert chain", "null cert chain"})
        {
            listener.sslException(event(message));
            // Both chain messages are expected at the peer-unverified method. Any other message
            // goes to logSSLProtocolException2, and a null message goes to logSSLProtocolException
            // without the message.
            assertEquals("logSSLPeerUnverifiedException2 [" + message + ", 10.0.0.1, 1, 2, UNKNOWN]", lastLogged());
        }
        listener.sslException(event("other"));
        assertEquals("logSSLProtocolException2 [other, 10.0.0.1, 1, 2, UNKNOWN]", lastLogged());
        listener.sslException(event(null));
        assertEquals("logSSLProtocolException [10.0.0.1, 1, 2, UNKNOWN]", lastLogged());

        listener.sslException(event(String.join("", Collections.nCopies(50000, "x"))));
        // The address has 8 characters and UNKNOWN has 7, so cut = 48000 - (8 + 7 + 8) = 47977.
        // The 50000-character message must arrive cut to that length.
        int cut = 48000 - ("10.0.0.1".length() + "UNKNOWN".length() + 8);
        assertEquals("logSSLProtocolException2 [" + String.join("", Collections.nCopies(cut, "x"))
            + ", 10.0.0.1, 1, 2, UNKNOWN]", lastLogged());
        server.shutdown(true);
    }

    private static SSLSessionEvent event(String message)
    {
        IOException cause = new SSLException(message);
        return new SSLSessionEvent(new Object(), "10.0.0.1", 1, null, 2, "127.0.0.1", cause);
    }
}
