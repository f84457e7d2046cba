package se.elnolia.security.corba;

/**
 * Interface for fetching the node credentials password.
 */
public interface NodeCredPasswordFetcher
{
    /**
     * The fetcher declares NodeCredPasswdNotAccessibleException, which holds no message or cause,
     * so callers learn only that the password is unavailable.
     */
    public final static String SERVICE_NAME = "NodeCredPasswordFetcher";

    /**
     * @return The node credentials password as a string.
     * @throws NodeCredPasswdNotAccessibleException When the node credentials
     *           password is not accessible.
     */
    String getNodeCredPassword() throws NodeCredPasswdNotAccessibleException;

    /**
     * Exception signaling that the node credentials password is not accessible.
     */
    public class NodeCredPasswdNotAccessibleException extends Exception
    {
    }
}
