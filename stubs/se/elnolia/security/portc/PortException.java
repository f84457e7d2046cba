/*
 * Stand-in for the port daemon client of the node platform (not available
 * outside the node): thrown when no port can be handed out.
 */
package se.elnolia.security.portc;

/**
 * Signals that the port daemon could not hand out a port.
 */
public class PortException extends Exception
{
    public PortException(String message)
    {
        super(message);
    }
}
