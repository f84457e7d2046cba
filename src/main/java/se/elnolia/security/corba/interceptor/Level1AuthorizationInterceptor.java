package se.elnolia.security.corba.interceptor;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

import se.elnolia.security.corba.AccessControlEnabler;

/**
 * This interceptor is used when operating in security level 1.<br>
 * It denies any operation that is not declared as an Anonymous access operation.<br>
 * The anonymous access interceptor is connected to the ORB in the {@link Level1ServerInit} class.
 */
public class Level1AuthorizationInterceptor extends LocalObject implements ServerRequestInterceptor {

	/** Minor code of the NO_PERMISSION exception thrown on denied access. */
	public final static int NO_AUTHORIZATION = 10000;
	/**
	 * Static, so each new interceptor replaces the enabler used by all instances.
	 */
	private static AccessControlEnabler impl = null;

	/** Shared secret buffer */
	private byte[] sharedSecret = null;
	/** Current ORB */
	private ORB orb = null;
	/** User name checked for access in security level 1. */
	private static final String DUMMY_USERNAME = "seclevel1user";
	
	/** Trace and error logging interface. */
	private static TraceErrorLogger logger = new TraceErrorLogger();
	
	/**
	 * Creates the instance and resolve the AccessControl Enabler class.
	 * 
	 * @param orb The ORB instance in use.
	 * @param sharedSecret A 32 byte secret available in both client and server
	 * @throws INITIALIZE If the AC tools cannot be found.
	 */
	public Level1AuthorizationInterceptor(ORB orb, byte[] sharedSecret) throws INITIALIZE {
		this.orb = orb;
		this.sharedSecret = sharedSecret;
		try {
			// ORB initialization fails with INITIALIZE when no AccessControlEnabler is registered
			// at the ORB.
			impl = (AccessControlEnabler) orb.resolve_initial_references("AccessControlEnabler");
		} catch (InvalidName iname) {
			logger.info(getClass(), "Could not resolve AccessControlEnabler");
			throw new INITIALIZE("Could not resolve AccessControlEnabler");
		} 
	}
	
	/**
	 * Lets the call pass if it carries the shared secret (local invocation). Otherwise
	 * checks whether the security level 1 dummy user name is authorized for the operation
	 * invoked on the target interface.
	 * 
	 * @param req The server request information object, see the JacORB doc for more info.
	 * 
	 * @throws ForwardRequest
	 */
	public void receive_request(ServerRequestInfo req) throws ForwardRequest {
		String operation = req.operation();
		String targetInterface = req.target_most_derived_interface();

        try {
        	ServiceContext sharedSecretContext = null;
        	boolean isLocalInvocation = false;
        	
			// Service context id carrying the shared secret
			sharedSecretContext = req.get_request_service_context(CSUInit.SHARED_SECRET_CONTEXT_ID);
			// get_request_service_context throws BAD_PARAM when the request has no such context.
			// It is caught below, and the call is then checked like any other.
			if (sharedSecretContext != null)
			{
				isLocalInvocation = validateSecret(sharedSecretContext.context_data);
			}
			
			// Only a matching secret skips access control.
			if (isLocalInvocation)
			{
				logger.trace(1, getClass(), "Call is local => no access control performed.");
				return;
			}
        }
        catch (BAD_PARAM bpex)
        {
        	// Ignore
        }
        
        // Every other call is checked for the fixed level 1 user name. A denial raises
        // NO_PERMISSION with minor code NO_AUTHORIZATION and COMPLETED_NO, since the operation has
        // not run.
        if (!impl.isAuthorized(DUMMY_USERNAME, null, targetInterface, operation)) {				
			logger.trace(1, getClass(), targetInterface + "." + operation + " is not allowed for security level 1 dummy username.");			
			throw new NO_PERMISSION(NO_AUTHORIZATION, CompletionStatus.COMPLETED_NO);
		}
	}

	public void send_reply(ServerRequestInfo req) {
	}
    
    public void send_exception(ServerRequestInfo req) throws ForwardRequest {
    }    

    public void send_other(ServerRequestInfo req) throws ForwardRequest {
    }
    
    public void receive_request_service_contexts(ServerRequestInfo req) throws ForwardRequest {    	
    }
    
    /**
     * @see org.omg.PortableInterceptor.InterceptorOperations#name()
     */
    public String name() {
        return "Level1AuthorizationInterceptor";
    }
    
    /*
     * (non-Javadoc)
     * @see org.omg.PortableInterceptor.InterceptorOperations#destroy()
     */
    public void destroy() {
    }  
    
    /**
     * Compare the provided candidate with the shared secret.
     * 
     * @param candidate The buffer to test
     * @return true of right secret here.
     */
    private boolean validateSecret(byte[] candidate)
    {
    	// A candidate of another length, including an empty one, never matches.
    	if (candidate.length != sharedSecret.length)
    	{
    		return false;
    	}
    	
    	for (int i = 0; i < candidate.length; i++)
    	{
    		if (candidate[i] != sharedSecret[i])
    		{
    			return false;
    		}
    	}
    	
    	return true;
    }
}
