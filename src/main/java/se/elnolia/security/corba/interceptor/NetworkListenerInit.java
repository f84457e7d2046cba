/*
 * Takes the object registered at the ORB under the initial reference "SecurityLogger" during
 * post-initialization and installs it as the implementation used by NetworkListener. If that
 * reference cannot be resolved, ORB initialization fails, so the logger has to be resolvable by
 * the time post_init runs.
 */
package se.elnolia.security.corba.interceptor;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;

import se.elnolia.security.corba.NetworkListener;
import se.elnolia.security.corba.SecurityLogger;

/**
 * Initialization interceptor that hands the security logger registered at the ORB
 * to the network listener.
 */
public class NetworkListenerInit extends LocalObject implements ORBInitializer {

	/*
	 * (non-Javadoc)
	 * @see org.omg.PortableInterceptor.ORBInitializerOperations#pre_init(org.omg.PortableInterceptor.ORBInitInfo)
	 */
	public void pre_init(ORBInitInfo info) {
	}

	
	/*
	 * (non-Javadoc)
	 * @see org.omg.PortableInterceptor.ORBInitializerOperations#post_init(org.omg.PortableInterceptor.ORBInitInfo)
	 */
	public void post_init(ORBInitInfo info) {
		try {
			// The returned object is cast to SecurityLogger; any other registered type makes the
			// cast throw, which is not caught here.
			NetworkListener.setImplementation((SecurityLogger) info.resolve_initial_references("SecurityLogger"));
		} catch (InvalidName iname) {
			// Turning InvalidName into INITIALIZE aborts ORB setup rather than running without a
			// security logger.
			throw new INITIALIZE("A security logger implementation could not be found.");
		}
	}

}
