/*
 * Client-side request interceptor that, for each outgoing request, resolves the security Current
 * under "OMSecSecurityCurrent", reads the AIC it holds for the calling thread and, if one is set,
 * sends it as the principal name of a CSI EstablishContext message. The message is wrapped in an
 * Any, encoded with the CDR encapsulation codec built in the constructor and attached as the
 * SecurityAttributeService service context. Requests made with no Current or no AIC go out
 * unchanged, and the reply-side hooks do nothing.
 */
package se.elnolia.security.corba.interceptor;

import org.jacorb.orb.portableInterceptor.ORBInitInfoImpl;
import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CSI.AuthorizationElement;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.IdentityToken;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.SecurityAttributeService;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitInfo;

import se.elnolia.security.corba.Current;

/*
 * Interceptor to transfer the AIC to each remote call.
 * 
 */
public class SASIdTokenClientInterceptor extends LocalObject implements ClientRequestInterceptor {

	Codec codec = null;
	ORB orb;
	private TraceErrorLogger logger;

	private static final String name = "se.elnolia.security.corba.interceptor.SASIdTokenClientInterceptor";

	public SASIdTokenClientInterceptor(ORBInitInfo info)  {
       // CDR encapsulation version 1.0; the server interceptor decodes with this same encoding, so
       // both sides must agree on it.
       Encoding encoding = new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 0);
       logger = new TraceErrorLogger();
        
       try {
           // If the factory does not know the encoding, codec stays null and send_request later
           // attaches the context with an empty payload instead of failing.
           codec = info.codec_factory().create_codec(encoding);
       } catch (UnknownEncoding ex) {
           logger.info(this.getClass(), "unknown encoding: " + encoding);
       }
          
       // The cast to the JacORB ORBInitInfoImpl is needed to reach the ORB, from which the Current
       // is resolved on every request.
       orb = ((ORBInitInfoImpl) info).getORB();
   }
	
	/*
	 * Adds an SAS service context carrying the AIC of the current thread, if one is set.
	 */
	public void send_request(ClientRequestInfo ri) throws ForwardRequest {
	    Any requestMessage = null;
		// Empty client authentication token: only the identity is carried.
		byte[] token = new byte[] {};
		IdentityToken identity_token = new IdentityToken();
		// Sets the union's default branch; principal_name below replaces it when an AIC is
		// present.
		identity_token.absent( false );

		Current current = null;
		try {
			// Resolved per call because the AIC read below belongs to the calling thread.
			current = (Current) orb.resolve_initial_references("OMSecSecurityCurrent");
		} catch (InvalidName e1) {
			logger.info(this.getClass(), "Invalid name when get current " + e1.getMessage());
			return;
		}	
		
		if (current == null) {
			logger.info(this.getClass(), "The current is null in client interceptor");
			return;
		} else { 
			String cn = current.getAIC();		
			if (cn != null) {
				// getBytes uses the platform default charset, and the server rebuilds the string
				// with new String(bytes), so non-ASCII AICs only survive if both sides share that
				// default.
				identity_token.principal_name(cn.getBytes());
			
				AuthorizationElement[] authorization_token = new AuthorizationElement[0];
		        // Client context id 1 and no authorization elements.
		        requestMessage = makeEstablishContext( orb,
		                                               1l,
		                                               authorization_token,
		                                               identity_token,
		                                               token );
		        // Stays empty when encoding is skipped or fails, so the service context is still
		        // added, with no data.
		        byte[] ba = new byte[0];
		        
		        if(codec != null){
		            try {
		                ba = codec.encode_value(requestMessage);
		            } catch (InvalidTypeForEncoding e) {
		                logger.info(this.getClass(),"Invalid type encoding");
		            }
		            catch ( Throwable t )
		            {
		                logger.trace(1,this.getClass(),"A throwable " + t.getClass().getName());
		            }
		        }
		    
				ServiceContext serviceContext = new ServiceContext(SecurityAttributeService.value, ba);
				
				// Passing true replaces any SecurityAttributeService context already added to this
				// request instead of raising an error.
				ri.add_request_service_context(serviceContext, true);
			}
		}
	}
	

	/**
	 * Builds the SASContextBody union in its EstablishContext branch from the given parts and
	 * inserts it into a fresh Any from the ORB, ready for codec encoding.
	 */
	Any makeEstablishContext
	   ( ORB orb,
	     long client_context_id,
	     AuthorizationElement[] authorization_token,
	     IdentityToken identity_token,
	     byte[] client_authentication_token )
	     {
	         // Create an Any that will contain the message.
          EstablishContext ctx = new EstablishContext();
          ctx.client_context_id = client_context_id;
          ctx.client_authentication_token = client_authentication_token;
          ctx.identity_token = identity_token;
          ctx.authorization_token = authorization_token;
          
          SASContextBody msg = new SASContextBody();
          msg.establish_msg( ctx );
          
          Any any = orb.create_any();  

          SASContextBodyHelper.insert( any, msg );
          
          return any;
	     }
    
	/*
	 * (non-Javadoc)
	 * @see org.omg.PortableInterceptor.InterceptorOperations#destroy()
	 */
	public void destroy() {
	}

	
	/*
	 * (non-Javadoc)
	 * @see org.omg.PortableInterceptor.InterceptorOperations#name()
	 */
	public String name() {
	    return name;
	}

	public void receive_reply(ClientRequestInfo ri) {}

	    
    public void receive_exception(ClientRequestInfo ri) {}

    public void receive_other(ClientRequestInfo ri) {}

    public void send_poll(ClientRequestInfo ri) {}
}
