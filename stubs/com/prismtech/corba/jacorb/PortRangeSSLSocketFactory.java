/*
 * Stand-in for the SSL security layer of the ORB product the CSU was written
 * for (not available): JacORB's SSL socket factory, made from the
 * "SSLClientCurrent" through JSSE, binding the local port within
 * jacorb.ssl.socket_factory.port_min..port_max when they are set.
 */
package com.prismtech.corba.jacorb;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

import org.jacorb.config.Configuration;
import org.jacorb.config.ConfigurationException;
import org.jacorb.orb.ORB;
import org.jacorb.orb.factory.AbstractSocketFactory;
import org.jacorb.orb.listener.SSLListenerUtil;

import com.prismtech.corba.security.SSLCurrentImpl;

/**
 * Creates TLS client sockets.
 */
public class PortRangeSSLSocketFactory extends AbstractSocketFactory
{
    private final ORB orb;
    private javax.net.ssl.SSLSocketFactory factory;
    private String[] cipherSuites;
    private String[] protocols;
    private int portMin;
    private int portMax;

    public PortRangeSSLSocketFactory(ORB orb)
    {
        this.orb = orb;
    }

    public void configure(Configuration configuration) throws ConfigurationException
    {
        super.configure(configuration);
        try
        {
            factory = ((SSLCurrentImpl) orb.resolve_initial_references("SSLClientCurrent"))
                .createContext().getSocketFactory();
        }
        catch (Exception e)
        {
            throw new ConfigurationException("Could not create the SSL socket factory", e);
        }
        cipherSuites = configuration.getAttributeAsStringsArray("jacorb.security.ssl.client.cipher_suites");
        protocols = configuration.getAttributeAsStringsArray("jacorb.security.ssl.client.protocols");
        portMin = configuration.getAttributeAsInteger("jacorb.ssl.socket_factory.port_min", 0);
        portMax = configuration.getAttributeAsInteger("jacorb.ssl.socket_factory.port_max", portMin);
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException
    {
        return doCreateSocket(host, port, 0);
    }

    protected Socket doCreateSocket(String host, int port, int timeout) throws IOException, UnknownHostException
    {
        for (int localPort = portMin; localPort <= portMax; localPort++)
        {
            SSLSocket socket = (SSLSocket) factory.createSocket();
            try
            {
                socket.bind(new InetSocketAddress(localPort));
            }
            catch (BindException e)
            {
                socket.close();
                continue;
            }
            socket.connect(new InetSocketAddress(host, port), timeout);
            if (cipherSuites != null)
            {
                socket.setEnabledCipherSuites(cipherSuites);
            }
            if (protocols != null)
            {
                socket.setEnabledProtocols(protocols);
            }
            SSLListenerUtil.addListener(orb, socket);
            return socket;
        }
        throw new BindException("No free port between " + portMin + " and " + portMax);
    }

    public boolean isSSL(Socket socket)
    {
        return socket instanceof SSLSocket;
    }
}
