/*
 * Stand-in for the PRNG daemon client of the node platform (not available
 * outside the node): thrown when no random bytes can be had.
 */
package se.elnolia.security.cppsec.prngc;

/**
 * Signals that the PRNG daemon could not deliver random bytes.
 */
public class PrngcException extends Exception
{
    public PrngcException(String message)
    {
        super(message);
    }
}
