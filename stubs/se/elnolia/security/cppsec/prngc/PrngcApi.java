/*
 * Stand-in for the PRNG daemon client of the node platform (not available
 * outside the node): reads the random bytes from the OS entropy device.
 */
package se.elnolia.security.cppsec.prngc;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Client of the PRNG daemon.
 */
public class PrngcApi
{
    /** The OS entropy device. */
    private static final String ENTROPY_DEVICE = "/dev/urandom";

    /**
     * Gets random bytes.
     *
     * @param count the number of bytes
     * @return count random bytes
     * @throws PrngcException if the entropy device can't be read
     */
    public byte[] getRandomBytes(byte count) throws PrngcException
    {
        byte[] data = new byte[count];
        try (DataInputStream in = new DataInputStream(new FileInputStream(ENTROPY_DEVICE)))
        {
            in.readFully(data);
            return data;
        }
        catch (IOException e)
        {
            throw new PrngcException("Could not read " + ENTROPY_DEVICE + ": " + e);
        }
    }
}
