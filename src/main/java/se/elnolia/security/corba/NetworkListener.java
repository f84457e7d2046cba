package se.elnolia.security.corba;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.jacorb.orb.listener.SSLSessionEvent;
import org.jacorb.orb.listener.SSLSessionListener;
import org.jacorb.orb.listener.TCPConnectionEvent;
import org.jacorb.orb.listener.TCPConnectionListener;

import se.elnolia.security.corba.interceptor.TraceErrorLogger;

/**
 * Implements the network listener interfaces for TCP and SSL connections so we
 * can trap network events of interest. All catches are reported to the
 * security logger.
 */
public class NetworkListener implements TCPConnectionListener, SSLSessionListener
{
    /**
     * Stays null until setImplementation is called. Every connection and session callback
     * dereferences it, so it must be set before the listener receives events.
     */
    private static SecurityLogger logger = null;

    private static TraceErrorLogger traceLogger = new TraceErrorLogger();

    /**
     * Constructor. Contains no implementation, set the logger using setImplementation()
     */
    public NetworkListener() {}

    /**
     * Startup, Always return true.
     */
    public boolean isListenerEnabled()
    {
        // Always enabled, so every TCP and SSL event reaches these callbacks.
        return true;
    }

    /**
     * @param impl The SecurityLogger to use
     */
    public static void setImplementation(SecurityLogger impl)
    {
        // Static, so one logger serves all listener instances, and a later call replaces it for
        // all of them.
        logger = impl;
    }

    public void connectionOpened(TCPConnectionEvent event)
    {
        logger.logTCPConnectionOpened(event.getRemoteIP(), event.getRemotePort(), event.getLocalPort());
    }

    public void connectionClosed(TCPConnectionEvent event)
    {
        logger.logTCPConnectionClosed(event.getRemoteIP(), event.getRemotePort(), event.getLocalPort());
    }

    public void sessionCreated(SSLSessionEvent event)
    {
        logger.logSSLSessionCreated(event.getRemoteIP(), event.getRemotePort(), event.getLocalPort(), getSubject(event));
    }

    public void handshakeException(SSLSessionEvent event)
    {
        String msg = null;
        IOException ioe = event.getCause();
        if (ioe != null) {
            msg = ioe.getMessage();
        }

        // A missing cause, or a cause without a message, selects the variant without message text.
        // keyException and peerUnverifiedException make the same choice.
        if (msg == null) {
            logger.logSSLHandshakeException(event.getRemoteIP(), event.getRemotePort(), event.getLocalPort(),
                                            getSubject(event));
        } else {
            logger.logSSLHandshakeException2(msg, event.getRemoteIP(), event.getRemotePort(), event.getLocalPort(),
                                             getSubject(event));
        }
    }

    public void keyException(SSLSessionEvent event)
    {
        String msg = null;
        IOException ioe = event.getCause();
        if (ioe != null) {
            msg = ioe.getMessage();
        }

        if (msg == null) {
            logger.logSSLKeyException(event.getRemoteIP(), event.getRemotePort(), event.getLocalPort(),
                                            getSubject(event));
        } else {
            logger.logSSLKeyException2(msg, event.getRemoteIP(), event.getRemotePort(), event.getLocalPort(),
                                      getSubject(event));
        }
    }

    public void peerUnverifiedException(SSLSessionEvent event)
    {
        String msg = null;
        IOException ioe = event.getCause();
        if (ioe != null) {
            msg = ioe.getMessage();
        }

        if (msg == null) {
            logger.logSSLPeerUnverifiedException(event.getRemoteIP(), event.getRemotePort(), event.getLocalPort(),
                                                 getSubject(event));
        } else {
            logger.logSSLPeerUnverifiedException2(msg, event.getRemoteIP(), event.getRemotePort(), event.getLocalPort(),
                                                  getSubject(event));
        }
    }

    public void protocolException(SSLSessionEvent event)
    {
        String msg = null;
        String remoteIP = null;
        String subject = null;
        String shortmsg = null;
        int maxlen = 0;
        IOException ioe = event.getCause();
        if (ioe != null) {
            msg = ioe.getMessage();
        }

        if (msg == null) {
            // logs message via the security logger
            logger.logSSLProtocolException(event.getRemoteIP(), event.getRemotePort(), event.getLocalPort(),
                                           getSubject(event));
        } else {
            // logs readable trace message
            traceLogger.info(getClass(), "SSL protocol exception " + event.getRemoteIP() + ":" + event.getRemotePort() + 
                             "localhost: " + event.getLocalPort() + msg);
            // but also log it via the security logger, truncated to fit
            remoteIP = event.getRemoteIP();
            subject = getSubject(event);
            maxlen = 48000 - (remoteIP.length() + subject.length() + 8);
            // Only the security logger copy is truncated; the trace line above keeps the full
            // message.
            if (msg.length() > maxlen) {
                shortmsg = msg.substring(0, maxlen);
            } else {
                shortmsg = msg;
            }
            logger.logSSLProtocolException2(shortmsg, event.getRemoteIP(), event.getRemotePort(), event.getLocalPort(),
                                            getSubject(event));
        }
    }

    /**
     * Uses only the first certificate of the peer chain. Returns "UNKNOWN" when the chain is
     * missing, empty or not X.509, and never returns null.
     */
    private String getSubject(SSLSessionEvent event)
    {
        String subject = "UNKNOWN";
        if (event.getPeerCertificateChain() != null && event.getPeerCertificateChain().length > 0
                        && event.getPeerCertificateChain()[0] instanceof X509Certificate) {
            subject = ((X509Certificate) event.getPeerCertificateChain()[0]).getSubjectDN().getName();
        }
        return subject;
    }

    /**
     * This method is called in the SSL protocol exception cases.
     * However the JacORB implementation usually throws 
     * javax.net.ssl.SSLException errors instead. These have to
     * checked by looking at the error string. This is very ugly as
     * the JacORB developers may easily change the strings and
     * thereby breaking the detection. However, not much we can do.
     */
    public void sslException(SSLSessionEvent event)
    {
        traceLogger.trace(1, getClass(), "sslException:" + event.toString());
        // A missing cause gives a null message, which matches neither string and ends up as a
        // protocol exception.
        String msg = event.getCause() == null ? null : event.getCause().getMessage();
        // Matching is exact and case-sensitive. Both recognised messages are reported as
        // peer-unverified rather than protocol exceptions.
        if ("untrusted client cert chain".equals(msg)) {
            peerUnverifiedException(event);
        } else if ("null cert chain".equals(msg)) {
            peerUnverifiedException(event);
        } else {
            traceLogger.trace(1, getClass(), "Unhandled SSL exception \"" + msg + "\", sending protocolException to logs.");
            protocolException(event);
        }
    }

}
