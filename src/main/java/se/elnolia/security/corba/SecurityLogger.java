package se.elnolia.security.corba;

/**
 * SecurityLogger service interface class.
 */
public interface SecurityLogger
{
    /**
     * Methods without a suffix report connections this side opens as a client and take the target
     * identity, port and type. Methods ending in 2 report incoming connections and take a protocol
     * name first, before the source identity, port and type. The type is a plain int whose values
     * are not defined here, so callers and implementers must agree on them. Exception details
     * arrive only as String text, never as the exception object.
     */
    public static final String SERVICE_NAME = "SecurityLogger";
    /* DSD-->Corba Security */
    /**
     * The method is used to log that a TCP connection has been made from the
     * client (source) to the target indicate by the parameters.
     * 
     * @param targetIdentity
     *            the name of the target the connection is made to
     * @param targetPort
     *            the port the connection is made to
     * @param targetType
     *            the type of interface the connection is made to
     */
    public void logTCPConnectionOpened(String targetIdentity,
        int targetPort, int targetType);

    /**
     * The method is used for logging when a DSD core has closed a TCP socket
     * towards a Corba Security handler.
     * 
     * @param targetIdentity
     *            The identity of the system (the DSD tries to set up the
     *            connection against). This parameter should be either a domain
     *            name or an IP address.
     * @param targetPort
     *            TCPConnectionClosed the port on the target system that
     *            TCPConnectionClosed is trying to connect to.
     * @param targetType
     *            the type of interface the connection is set up towards.
     */
    public void logTCPConnectionClosed(String targetIdentity,
        int targetPort, int targetType);

    /**
     * The method is used for logging when a TLS (Transport Layer Security)
     * session is set up from this system (the client) to a server/target. This
     * parameter is used as input to Operation & Maintenance support for
     * handling audit trails and security management of the customers system.
     * 
     * @param targetIdentity
     *            The identity of the system (the DSD tries to set up the
     *            connection against). This parameter should be either a domain
     *            name or an IP address.
     * @param targetPort
     *            The port on the target system to connect to.
     * @param targetType
     *            The type of interface that the client (this DSD) tries to
     *            connect to.
     * @param securedSessionName
     *            The name of the secure session set up by this Corbasec DSD.
     *            This parameter is used to uniquely correlate the logged
     *            information on the client/DSD side and the server/target side.
     */
    public void logSSLSessionCreated(String targetIdentity,
        int targetPort, int targetType,
        String securedSessionName);

    /**
     * This method is used for logging that a DSD has failed to establish a TLS
     * (Transport Layer Security) session to a server with the help of the
     * Corba Security handler. This situation can be caused by, for example, two
     * systems using different versions of a specific interface or a different
     * set of security parameters like allowed cipher suites or expired
     * certificates.
     * 
     * @param targetIdentity
     *            The identity of the system (the DSD tries to set up the
     *            connection against). This parameter should be either a domain
     *            name or an IP address.
     * @param targetPort
     *            The port on the target system that the DSD tries to connect to
     *            the TLS session.
     * @param targetType
     *            The type of interface that the DSD tries to establish the TLS
     *            connection for.
     * @param exceptionInfo
     *            The information that exactly describes the situation. This
     *            information can also be used as a baseline when debugging and
     *            finding the root cause for the situation.
     */
    public void logSSLHandshakeException(String targetIdentity,
        int targetPort, int targetType,
        String exceptionInfo);

    /**
     * This method is for logging that a DSD towards Corba Security handler has
     * failed to establish a TLS (Transport Layer Security) session to a server
     * because it lacks the right private key to be able to confirm its identity
     * to the server. This event would also be generated if the DSD has been
     * told by the Corba Security Handler to get the private key from the
     * Security Handler's KeyStore database located at a configurable path. In
     * that case the KeyStore database is tampered with.
     * 
     * @param targetIdentity
     *            The identity of the system (the DSD tries to set up the
     *            connection against). This parameter should be either a domain
     *            name or an IP address.
     * @param targetPort
     *            The port on the target system that the DSD tries to connect to
     *            the TLS session.
     * @param targetType
     *            The type of interface that the DSD tries to establish the TLS
     *            connection for.
     * @param exceptionInfo
     *            The information that exactly describes the situation. This
     *            information can also be used as a baseline when debugging and
     *            finding the root cause for the situation.
     */
    public void logSSLKeyException(String targetIdentity,
        int targetPort, int targetType,
        String exceptionInfo);

    /**
     * This method is used for logging that a TLS (Transport Layer Security)
     * session has been forcibly stopped by the peer (the target system). This
     * situation will have occurred when the connection has been made from this
     * application (the client) to its server application. This event will occur
     * when the servers certificate has been revoked or has expired.
     * 
     * @param targetIdentity
     *            The identity of the system (the DSD tries to set up the
     *            connection against). This parameter should be either a domain
     *            name or an IP address.
     * @param targetPort
     *            The port on the target system that the DSD tries to connect to
     *            the TLS session.
     * @param targetType
     *            The type of interface that the DSD tries to establish the TLS
     *            connection for.
     * @param exceptionInfo
     *            The information that exactly describes the situation. This
     *            information can also be used as a baseline when debugging and
     *            finding the root cause for the situation.
     */
    public void logSSLPeerUnverifiedException(String targetIdentity,
        int targetPort, int targetType,
        String exceptionInfo);

    /**
     * The method is for logging that a TLS (Transport Layer Security) session
     * has been started towards a server. However the server has later cut the
     * connection attempt with the help of its Corba Security Handler because
     * this DSD has been lacking a valid certificate in its certificate chain.
     * This would be the case if the DSD has not enrolled or the enrolled
     * certificate has expired.
     * 
     * @param targetIdentity
     *            The identity of the system (the DSD tries to set up the
     *            connection against). This parameter should be either a domain
     *            name or an IP address.
     * @param targetPort
     *            The port on the target system that the DSD tries to connect to
     *            the TLS session.
     * @param targetType
     *            The type of interface that the DSD tries to establish the TLS
     *            connection for.
     * @param exceptionInfo
     *            The information that exactly describes the situation. This
     *            information can also be used as a baseline when debugging and
     *            finding the root cause for the situation.
     */
    public void logSSLProtocolException(String targetIdentity,
        int targetPort, int targetType,
        String exceptionInfo);

    /* Server to CorbaSec */
    /**
     * This method is for logging that a TLS (Transport Layer Security)
     * handshake for an incoming connection request has failed in the Corba
     * Security Handler.
     * 
     * @param sourceIdentity
     *            The identity of the system (the DSD tries to set up the
     *            connection against). This parameter should be either a domain
     *            name or an IP address.
     * @param sourcePort
     *            The port on the target system that the DSD tries to connect to
     *            the TLS session.
     * @param sourceType
     *            The type of interface that the DSD tries to establish the TLS
     *            connection for.
     * @param exceptionInfo
     *            The information that exactly describes the situation. This
     *            information can also be used as a baseline when debugging and
     *            finding the root cause for the situation.
     */
    public void logSSLHandshakeException2(String protocol, String sourceIdentity,
        int sourcePort, int sourceType,
        String exceptionInfo);

    /**
     * This method is for logging that a TLS (Transport Layer Security) session
     * has been stopped because the Corba Security Handler could not verify the
     * DSD's identity with the information (public certificate) given by the
     * client and the CAs certificates stored in the Corba Security Handlers
     * certificate database.
     * 
     * @param sourceIdentity
     *            The identity of the system (the DSD tries to set up the
     *            connection against). This parameter should be either a domain
     *            name or an IP address.
     * @param sourcePort
     *            The port on the target system that the DSD tries to connect to
     *            the TLS session.
     * @param sourceType
     *            The type of interface that the DSD tries to establish the TLS
     *            connection for.
     * @param cause
     *            The cause of the exception.
     */
    public void logSSLKeyException2(String protocol, String sourceIdentity,
        int sourcePort, int sourceType,
        String cause);

    /**
     * This method is for logging that a TLS (Transport Layer Security) session
     * that the Corba Security Handler tried to establish failed because the
     * client (the DSD) did not have a proper certificate in its certificate
     * chain. This would be the case if the DSD has not enrolled or has done so
     * but with an expired certificate.
     * 
     * @param sourceIdentity
     *            The identity of the system (the DSD tries to set up the
     *            connection against). This parameter should be either a domain
     *            name or an IP address.
     * @param sourcePort
     *            The port on the target system that the DSD tries to connect to
     *            the TLS session.
     * @param sourceType
     *            The type of interface that the DSD tries to establish the TLS
     *            connection for.
     * @param cause
     *            The cause for this situation or the exception thrown by the
     *            certificate check.
     */
    public void logSSLPeerUnverifiedException2(String protocol, String sourceIdentity,
        int sourcePort, int sourceType,
        String cause);

    /**
     * This method is for logging that a DSD has tried to set up a TLS
     * (Transport Layer Security) session to the Corba Security Handler, but
     * that Corba Security Handler would not accept the session because the DSD
     * did not propose or offer any of the allowed cipher suites.
     * 
     * @param sourceIdentity
     *            The identity of the system (the DSD tries to set up the
     *            connection against). This parameter should be either a domain
     *            name or an IP address.
     * @param sourcePort
     *            The port on the target system that the DSD tries to connect to
     *            the TLS session.
     * @param sourceType
     *            The type of interface that the DSD tries to establish the TLS
     *            connection for.
     * @param cause
     *            The cause of the exception
     */
    public void logSSLProtocolException2(String protocol, String sourceIdentity,
        int sourcePort, int sourceType,
        String cause);
}
