/*
 * Supplies seed data by asking PrngcApi for 32 random bytes and, when that throws PrngcException,
 * falling back to bytes from a new SecureRandom.
 */
package se.elnolia.security.corba;

import java.io.IOException;
import java.security.SecureRandom;

import se.elnolia.security.corba.interceptor.TraceErrorLogger;
import se.elnolia.security.cppsec.prngc.PrngcApi;
import se.elnolia.security.cppsec.prngc.PrngcException;

/**
 * A Jacorb specific seeding strategy for getting randomness data.
 */
public class PrngAdapter
{
    private static TraceErrorLogger logger = new TraceErrorLogger();

    /**
     * Get seed to use.
     */
    public byte[] getRandomBytes() throws IOException
    {
        try {
            PrngcApi prngcApi = new PrngcApi();
            // The byte cast passes the requested length of 32.
            byte[] data = prngcApi.getRandomBytes((byte) 32);
            logger.trace(1, getClass(), "Got seed from PRNG.");
            return data;
        } catch (PrngcException e) {
            logger.trace(1, getClass(), "Could not contact PRNGD, using fall back values.");
            // The fallback keeps the requested length of 32 bytes.
            byte[] seed = new byte[32];
            new SecureRandom().nextBytes(seed);
            return seed;
        }
    }
}
