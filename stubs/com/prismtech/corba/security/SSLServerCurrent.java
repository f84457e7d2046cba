/*
 * Stand-in for the SSL security layer of the ORB product the CSU was written
 * for (not available): the server side SSL current, handing the transport to
 * JSSE through JacORB's socket factory plug points.
 */
package com.prismtech.corba.security;

import java.security.Principal;

/**
 * The SSL current of the server side, registered as "SSLServerCurrent".
 */
public interface SSLServerCurrent extends SSLClientCurrent
{
    /**
     * @return the principal of the key entry set on this current, null before one is set
     */
    Principal getLocalPrincipal();

    /**
     * @return the principal the TLS peer presented for the request served on
     *         this thread, null when that request did not come over TLS
     */
    Principal getClientPrincipal();
}
