package se.elnolia.security.corba;

/**
 * Interface used by TraceErrorLogger for forwarding the log requests.
 */
public interface TraceErrorLogAdapter
{
    /**
     * Every call carries the calling class. Only trace takes a numeric level; info and traceError
     * do not.
     */
    public static final String SERVICE_NAME = "TraceErrorLogAdapter";

    /**
     * Trace an error.
     */
    public void traceError( Class clazz, String msg, Throwable t );

    /**
     * Send an info to the log.
     */
    public void info( Class clazz, String msg );

    /**
     * Log trace data.
     */
    public void trace( int level, Class clazz, String msg );
}
