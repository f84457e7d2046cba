/*
 * Stand-in for the SSL security layer of the ORB product the CSU was written
 * for (not available): the ORB initializer that registers the SSL currents
 * and records, for each request, the certificate chain its TLS peer presented.
 */
package com.prismtech.corba.security;

import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.jacorb.orb.giop.GIOPConnection;
import org.jacorb.orb.iiop.IIOPConnection;
import org.jacorb.orb.portableInterceptor.ServerRequestInfoImpl;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Registers "SSLServerCurrent" and "SSLClientCurrent", and a server request
 * interceptor that hands the TLS peer's chain to the server current.
 */
public class SSLSecurityInitializer extends LocalObject implements ORBInitializer, ServerRequestInterceptor
{
    private final SSLCurrentImpl serverCurrent = new SSLCurrentImpl();

    public void pre_init(ORBInitInfo info)
    {
        try
        {
            info.register_initial_reference("SSLServerCurrent", serverCurrent);
            info.register_initial_reference("SSLClientCurrent", new SSLCurrentImpl());
            info.add_server_request_interceptor(this);
        }
        catch (org.omg.CORBA.UserException e)
        {
            throw new INITIALIZE("Could not register the SSL currents: " + e);
        }
    }

    public void post_init(ORBInitInfo info)
    {
    }

    public void receive_request_service_contexts(ServerRequestInfo ri)
    {
    }

    /**
     * Records the chain the TLS peer of the connection presented.
     */
    public void receive_request(ServerRequestInfo ri)
    {
        X509Certificate[] chain = null;
        GIOPConnection connection = ((ServerRequestInfoImpl) ri).request.getConnection();
        if (connection != null && connection.getTransport() instanceof IIOPConnection)
        {
            Socket socket = ((IIOPConnection) connection.getTransport()).getSocket();
            if (socket instanceof SSLSocket)
            {
                try
                {
                    Certificate[] certs = ((SSLSocket) socket).getSession().getPeerCertificates();
                    chain = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
                }
                catch (SSLPeerUnverifiedException e)
                {
                    // the peer presented no chain
                }
            }
        }
        serverCurrent.setClientChain(chain);
    }

    public void send_reply(ServerRequestInfo ri)
    {
        serverCurrent.setClientChain(null);
    }

    public void send_exception(ServerRequestInfo ri)
    {
        serverCurrent.setClientChain(null);
    }

    public void send_other(ServerRequestInfo ri)
    {
        serverCurrent.setClientChain(null);
    }

    /**
     * Anonymous: JacORB runs anonymous interceptors before the named ones,
     * so the chain is recorded before the CSU's interceptors look at it.
     */
    public String name()
    {
        return "";
    }

    public void destroy()
    {
    }
}
