/*
 * Stand-in for the SSL security layer of the ORB product the CSU was written
 * for (not available): JacORB's SSL server socket factory, made from the
 * "SSLServerCurrent" through JSSE.
 */
package com.prismtech.corba.jacorb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;

import org.jacorb.config.Configurable;
import org.jacorb.config.Configuration;
import org.jacorb.config.ConfigurationException;
import org.jacorb.orb.ORB;
import org.jacorb.orb.factory.ServerSocketFactory;

import com.prismtech.corba.security.SSLCurrentImpl;

/**
 * Creates TLS server sockets that require a client certificate.
 */
public class SSLServerSocketFactory implements ServerSocketFactory, Configurable
{
    private final ORB orb;
    private javax.net.ssl.SSLServerSocketFactory factory;
    private String[] cipherSuites;
    private String[] protocols;

    public SSLServerSocketFactory(ORB orb)
    {
        this.orb = orb;
    }

    public void configure(Configuration configuration) throws ConfigurationException
    {
        try
        {
            factory = ((SSLCurrentImpl) orb.resolve_initial_references("SSLServerCurrent"))
                .createContext().getServerSocketFactory();
        }
        catch (Exception e)
        {
            throw new ConfigurationException("Could not create the SSL server socket factory", e);
        }
        cipherSuites = configuration.getAttributeAsStringsArray("jacorb.security.ssl.server.cipher_suites");
        protocols = configuration.getAttributeAsStringsArray("jacorb.security.ssl.server.protocols");
    }

    public ServerSocket createServerSocket(int port) throws IOException
    {
        return setup(factory.createServerSocket(port));
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException
    {
        return setup(factory.createServerSocket(port, backlog));
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException
    {
        return setup(factory.createServerSocket(port, backlog, ifAddress));
    }

    private ServerSocket setup(ServerSocket serverSocket)
    {
        SSLServerSocket socket = (SSLServerSocket) serverSocket;
        socket.setNeedClientAuth(true);
        if (cipherSuites != null)
        {
            socket.setEnabledCipherSuites(cipherSuites);
        }
        if (protocols != null)
        {
            socket.setEnabledProtocols(protocols);
        }
        return socket;
    }
}
