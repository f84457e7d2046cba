/*
 * Stand-in for the SSU login services of the node platform (a sign-in
 * service, not rebuilt here): thrown when the credentials can't be had.
 */
package se.elnolia.security.login.creds;

/**
 * Signals that the credentials of the logged-in user can't be had.
 */
public class CredentialsException extends Exception
{
    public CredentialsException(String message)
    {
        super(message);
    }
}
