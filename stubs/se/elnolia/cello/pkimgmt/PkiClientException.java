/*
 * Stand-in for the PKI management client of the node platform (not available
 * outside the node): thrown when the revocation data can't be read.
 */
package se.elnolia.cello.pkimgmt;

/**
 * Signals a problem in the PKI client.
 */
public class PkiClientException extends Exception
{
    public PkiClientException(String message)
    {
        super(message);
    }
}
