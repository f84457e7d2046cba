package se.elnolia.security.corba.interceptor;

import org.jacorb.orb.ORB;
import org.jacorb.orb.portableInterceptor.ORBInitInfoImpl;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;

import se.elnolia.security.corba.TraceErrorLogAdapter;

/**
 * Initialization interceptor that add the anonymous access interceptor to the JacORB
 * interceptors list.
 */
public class Level1ServerInit extends LocalObject implements ORBInitializer {

	/** The shared secret length (bytes) */
	private static int SHARED_SECRET_LENGTH = 32;
		
	/** Trace and error logging interface. */
	private static TraceErrorLogger logger = new TraceErrorLogger();
	
	/**
	 * Nothing to do before initialization.<br>
	 * {@inheritDoc}
	 */
	public void pre_init(ORBInitInfo info) {}

	/**
	 * Registers the level 1 server and client authorization interceptors at the ORB,
	 * sharing a newly generated secret.
	 */
	public void post_init (ORBInitInfo info) {
		
		// The cast requires JacORB's ORBInitInfo implementation; another ORB gives a
		// ClassCastException.
		ORB orb = ((ORBInitInfoImpl)info).getORB();
		
		/*
		 * Use the trace and error log adapter registered at the ORB, if any.
		 */
		try {
			// When no adapter is registered, the default logging stays in place.
			TraceErrorLogger.setImplementation((TraceErrorLogAdapter) info.resolve_initial_references("TraceErrorLogAdapter"));
		} catch (InvalidName iname) {
			// Ignore any errors here, go with defaults
		}
			
		// Generate shared secret
		byte[] sharedSecret = new byte[Level1ServerInit.SHARED_SECRET_LENGTH];
		// A fresh secret is drawn on every ORB initialization. The same array is given to both
		// interceptors below.
		CurrentImpl.getSecureRandom().nextBytes(sharedSecret);
		
		try {
			info.add_server_request_interceptor(new Level1AuthorizationInterceptor(orb, sharedSecret));
		} catch (DuplicateName dn) {
			String msg = "Failed to register Level1AuthorizationInterceptor: " + dn;
			logger.trace(1, getClass(), msg);
			// INITIALIZE aborts ORB initialization. DuplicateName means an interceptor of that
			// name is already registered.
			throw new INITIALIZE(msg);
		}
		
		try {
			info.add_client_request_interceptor( new ClientAuthorizationInterceptor(orb, sharedSecret));
		} catch (DuplicateName dn) {
			String msg = "Failed to register ClientAuthorizationInterceptor: " + dn;
			logger.trace(1, getClass(), msg);
			throw new INITIALIZE(msg);
		}
	}
}
