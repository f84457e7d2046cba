/*
 * ORB initializer that registers a CurrentImpl wrapping the SSL server current as
 * OMSecSecurityCurrent and a ContextImpl built on the ORB as OMSecSecurityContext. Either failure
 * is logged and raised as INITIALIZE.
 */
package se.elnolia.security.corba.interceptor;

import com.prismtech.corba.security.SSLServerCurrent;

import org.jacorb.orb.ORB;
import org.jacorb.orb.portableInterceptor.ORBInitInfoImpl;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 *
 * This is a orb initilizer registering Current and Context.
 *
 */

public class CSUInit extends LocalObject implements ORBInitializer {
    /**
     * Service context ids shared by ClientAuthorizationInterceptor, which writes them, and
     * AuthorizationInterceptor, which reads them; both sides must use the same values.
     */
    public static final int SHARED_SECRET_CONTEXT_ID = 1000;
    public static final int CLIENT_THREAD_CONTEXT_ID = 1001;
    private static TraceErrorLogger logger = new TraceErrorLogger();


    public CSUInit() {
    }


    public void pre_init(ORBInitInfo info) {

    }


    public void post_init(ORBInitInfo info) {

	// Casts to JacORB's own ORBInitInfoImpl to reach the ORB needed by ContextImpl; init info from
	// another ORB would fail this cast.
	ORB orb = ((ORBInitInfoImpl)info).getORB();

	try {
	    // Done in post_init because the portable interceptor standard allows
	    // resolve_initial_references only there; InvalidName here means no SSLServerCurrent is
	    // registered.
	    SSLServerCurrent cur = (SSLServerCurrent) info.resolve_initial_references("SSLServerCurrent");
	    info.register_initial_reference("OMSecSecurityCurrent", new CurrentImpl(cur));
	    logger.trace(1, this.getClass(),
			 "OMSecSecurityCurrent registered on the ORB");

	} catch (InvalidName e) {
	    logger.trace(1, this.getClass(),
			 "Failed to register OMSecSecurityCurrent on the ORB:" + e);
	    throw new INITIALIZE("Failed to register OMSecSecurityCurrent on the ORB:" + e);
	}

	try {
	    info.register_initial_reference("OMSecSecurityContext", new ContextImpl(orb));
	    logger.trace(1, this.getClass(),
			 "OMSecSecurityContext registered on the ORB");

	} catch (InvalidName e) {
	    logger.trace(1, this.getClass(),
			 "Failed to register OMSecSecurityContext on the ORB:" + e);
	    throw new INITIALIZE("Failed to register OMSecSecurityContext on the ORB:" + e);
	}
    }
}
