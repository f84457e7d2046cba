/*
 * Stand-in for the PKI management client of the node platform (not available
 * outside the node): hands out the CRL based PkiClient of this folder.
 */
package se.elnolia.cello.pkimgmt;

/**
 * Gives access to the PKI client.
 */
public class PkiClientMgr
{
    /**
     * @return the PKI client
     */
    public static PkiClient getPkiClient()
    {
        return new PkiClient();
    }
}
