/*
 * Stand-in for the port daemon client of the node platform (not available
 * outside the node): hands out free TCP ports of this machine, as the OS
 * reports them, never the same port twice in one JVM.
 */
package se.elnolia.security.portc;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

/**
 * Client of the port daemon.
 */
public class PortResourceClient
{
    /** Ports already handed out in this JVM. */
    private static final Set<Integer> handedOut = new HashSet<Integer>();

    /**
     * Gets a free port that has not been handed out before.
     *
     * @return the port
     * @throws PortException if no free port can be had
     */
    public static synchronized int getPort() throws PortException
    {
        for (int attempt = 0; attempt < 100; attempt++)
        {
            int port;
            try (ServerSocket socket = new ServerSocket(0))
            {
                port = socket.getLocalPort();
            }
            catch (IOException e)
            {
                throw new PortException("No free port: " + e);
            }
            if (handedOut.add(port))
            {
                return port;
            }
        }
        throw new PortException("No free port that was not handed out before");
    }
}
