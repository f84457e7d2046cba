/*
 * Supplies plain client sockets to JacORB through one untimed and one timed creation path; the
 * timed path binds to the IPv6 wildcard on an ephemeral port, connects with the timeout, traces
 * each outcome and rethrows any failure.
 */
package se.elnolia.security.corba.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.jacorb.orb.factory.AbstractSocketFactory;

import se.elnolia.security.corba.interceptor.TraceErrorLogger;

/**
 * This SocketFactory binds outgoing sockets to the IPv6 wildcard address (::)
 * on an ephemeral port before connecting, tracing the local address used.
 */

public class CSUSocketFactory extends AbstractSocketFactory {
	private static TraceErrorLogger logger = new TraceErrorLogger();
	
	/**
	 * Unlike the timed path, this makes no explicit bind and writes no trace.
	 */
	public Socket createSocket(String host, int port) throws IOException,
    UnknownHostException {
	    return new Socket(host,port);
	}
	
	protected Socket doCreateSocket(String host, int port, int timeout) throws IOException,
    UnknownHostException {
	    
	    Socket socket = new Socket();
	    logger.trace(1, this.getClass(), "Opening socket towards: " + host + " on port " + port + " with timeout: " + timeout);
	    try{
	        
	        // Port 0 lets the OS pick a free local port, and the bind must precede connect.
	        socket.bind(new InetSocketAddress("::", 0));
	    }catch(IOException e){
	        logger.trace(1, this.getClass(), "Could not bind socket to " + e.getMessage());
	        throw e;
	    }
	    try{
	    	
	        // The timeout is in milliseconds, and zero waits indefinitely.
	        socket.connect(new InetSocketAddress(host,port),timeout);
	    }catch(IOException e){
	    	logger.trace(1, this.getClass(), "Could not connect! socket is bound to: " + socket.getLocalAddress() + " and port " + socket.getLocalPort());
	        throw e;
	    }
	   
	    logger.trace(1, this.getClass(), "After connect socket was bound to: " + socket.getLocalAddress() + " port " + socket.getLocalPort());
	    return socket;
	}
	
	public boolean isSSL(Socket socket) {
		// Every socket from this factory is plain TCP.
		return false;
	}
}
