package se.elnolia.security.corba.interceptor;

import java.io.PrintWriter;
import java.io.StringWriter;

import se.elnolia.security.corba.TraceErrorLogAdapter;

/**
 * This is a helper class to access the user defined implementation of
 * TraceErrorLogAdapter interface, if any. If there is no user specified log
 * implementation, it will fallback on standard out, error and System property
 * as a binary on/off switch for tracing.
 */
public class TraceErrorLogger implements TraceErrorLogAdapter {

    /**
     * Static and shared by all instances. The last setImplementation call wins, and null restores
     * the console fallback.
     */
    private static TraceErrorLogAdapter impl = null;

    /**
     * Read once per instance at construction. Unlike impl, this is not shared.
     */
    private boolean debug = Boolean.getBoolean("se.elnolia.security.debug");

    /**
     * Set the implementation to be used for logging and tracing.
     * 
     * @param logImpl
     *            the <code>TraceErrorLogAdapter</code> implementation
     */
    public static void setImplementation(final TraceErrorLogAdapter logImpl) {
        impl = logImpl;
    }

    /**
     * {@inheritDoc}
     */
    public void info(Class currentClass, String logMsg) {
        if (impl != null) {
            impl.info(currentClass, logMsg);
        } else if (debug) {
            // "<>" stands in when no class is given.
            String cNam = "<>";
            if (currentClass != null)
                cNam = currentClass.getName();
            System.out.println("INFO " + cNam + ": " + logMsg);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void trace(int level, Class currentClass, String logMsg) {
        if (impl != null)
            impl.trace(level, currentClass, logMsg);
        else if (debug) {
            String cNam = "<>";
            if (currentClass != null)
                cNam = currentClass.getName();
            System.out.println("TRACE" + level + " " + cNam + ": " + logMsg);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void traceError(Class currentClass, String logMsg, Throwable throwable) {
        if (impl != null)
            impl.traceError(currentClass, logMsg, throwable);
        else {
            String cNam = "<>";
            if (currentClass != null)
                cNam = currentClass.getName();
            // Without an adapter, errors are always printed to stderr, whereas info and trace need
            // the debug property.
            System.err.println("ERROR " + cNam + ": " + logMsg);
            throwable.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void traceStack(int level, Class pCurrentClass, String pMsgToLog, Throwable pThrown) {
        // The full stack trace is rendered before impl and debug are checked. It is passed to the
        // adapter's trace method, not traceError.
        StringWriter sw = new StringWriter();
        pThrown.printStackTrace(new PrintWriter(sw));
        /*
         * Use trace for the complete stack.
         */
        String logMsg = pMsgToLog + " : " + sw.toString();
        if (impl != null)
            impl.trace(level, pCurrentClass, logMsg);
        else if (debug) {
            String cNam = "<>";
            if (pCurrentClass != null)
                cNam = pCurrentClass.getName();
            System.out.println("TRACE" + level + " " + cNam + ": " + logMsg);
        }
    }

}
