package se.elnolia.security.corba;

import se.elnolia.security.corba.interceptor.TraceErrorLogger;
import se.elnolia.security.portc.PortException;
import se.elnolia.security.portc.PortResourceClient;

/**
 * A utility class that contains the proxy to get the port from the port daemon.
 * 
 */
class PortResourceClientProxy
{
    private static TraceErrorLogger logger = new TraceErrorLogger();
    
    /** The class. */
    private static final Class thisClass = PortResourceClientProxy.class;

    /**
     * Gets the port.
     * 
     * @return the port
     */
    public static int getPort()
    {
        // A PortException becomes -1, which getClientProperties treats as no port. Other errors,
        // including a missing class, reach the caller.
        try {
            return PortResourceClient.getPort();
        } catch (PortException e) {
            logger.traceStack(1, thisClass, "Ignore the PortException trace if you are not running on the OSS application server:", e);
            return -1;
        }
    }
}
