/*
 * Server-side counterpart of the client AIC interceptor: it reads the SecurityAttributeService
 * context of each incoming request, decodes it into a SASContextBody and, for an EstablishContext
 * message, stores the identity token's principal name, or its DN when the token holds that branch
 * instead, as the AIC in the Current resolved under "OMSecSecurityCurrent". The same extraction
 * runs at two interception points. receive_request_service_contexts clears the AIC whenever no
 * usable identity arrives, while receive_request returns early on a missing or undecodable context
 * and so keeps what the first point stored.
 */
package se.elnolia.security.corba.interceptor;

import org.jacorb.orb.ORB;
import org.jacorb.orb.portableInterceptor.ORBInitInfoImpl;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.MTEstablishContext;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.SecurityAttributeService;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

import se.elnolia.security.corba.Current;

/**
* A server interceptor that extracts an AIC from a service context SASContextBody
* in an incoming request and temporarily stores the AIC for the current thread.
*
*/

public class SASIdTokenServerInterceptor extends LocalObject implements ServerRequestInterceptor {

    /**
     * name for the SASIdTokenServerInterceptor.
     */
    private static final String name = "se.elnolia.security.corba.interceptor.SASIdTokenServerInterceptor";

    /**
     * ORB
     */
    protected ORB orb = null;

    /**
     * Codec that translates from byte stream to any.
     */
    protected Codec codec = null;
    
    /** Trace and error logging interface. */
    private TraceErrorLogger logger;

    /**
     * Unlike the client side, UnknownEncoding propagates here, so construction fails rather than
     * leaving a null codec.
     */
    public SASIdTokenServerInterceptor(ORBInitInfo info) throws UnknownEncoding {

        // Must match the client's CDR encapsulation 1.0 encoding or decoding fails.
        Encoding encoding = new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 0);
        codec = info.codec_factory().create_codec(encoding);
        orb = ((ORBInitInfoImpl) info).getORB();
        logger = new TraceErrorLogger();
    }

    /** {@inheritDoc} */
    public String name() {
        return name;
    }

    /** {@inheritDoc} */
    public void destroy() {
    }

    /** {@inheritDoc} */
    public void receive_request_service_contexts(ServerRequestInfo ri) throws ForwardRequest {
        ServiceContext sc = null;
        SASContextBody body = null;
        Current current = null;
        
        try {
        	// Without a Current there is nowhere to store the AIC, so the request passes through
        	// untouched.
        	current = (Current) orb.resolve_initial_references("OMSecSecurityCurrent");
        } catch (InvalidName ex)  {
        	logger.trace(1, this.getClass(), "The Current was not set; AIC will not be unpacked");
        	return;
        }
                
        try {
            // BAD_PARAM from this call means the request carries no SAS context, the normal case
            // for callers without an AIC.
            sc = ri.get_request_service_context(SecurityAttributeService.value);
            // The type code lets the codec rebuild the SASContextBody union from the raw bytes.
            body = SASContextBodyHelper.extract(codec.decode_value(sc.context_data, SASContextBodyHelper.type()));
        } catch (org.omg.CORBA.BAD_PARAM bp) {
          	// No SAS service context in this request
        	current.unsetAIC();
            return;
        } catch (Exception ex) {
        	// The service context could not be decoded
        	current.unsetAIC();
            return;
        }
          
        if (body == null) {
        	current.unsetAIC();
        	return;
        }
        
        // Only EstablishContext is handled; any other message type matches no case and leaves the
        // AIC as it was.
        int picked = body.discriminator();

        switch ( picked ) {
        
        // EstablishContext message
        case MTEstablishContext.value:

            EstablishContext ec = null;
            try {
                ec = body.establish_msg( ); 
                if (ec.identity_token != null) {
                	String idToken = null;
                	byte[] idBytes = null;
                	try {
                		// principal_name() throws BAD_OPERATION when the token union holds another
                		// branch, which triggers the DN fallback.
                		idBytes = ec.identity_token.principal_name(); 
                		if (idBytes != null )
                			idToken = new String(idBytes);
                	} catch (org.omg.CORBA.BAD_OPERATION bo) {
                		try {
                			idBytes = ec.identity_token.dn();
                			if (idBytes != null)
                				idToken = new String(idBytes);
                		} catch (org.omg.CORBA.BAD_OPERATION boa) {
                			// Tokens holding neither branch, such as anonymous or absent ones,
                			// leave idToken null and the AIC is cleared below.
                			logger.info(this.getClass(), "No dn and no principal found in id token");
                		}	
                	}
                	if( idToken != null ) {
           				current.setAIC(idToken);	
           			} else {
           				current.unsetAIC();
           			}
                } else {
                	current.unsetAIC();
                }
            } catch ( Exception ex ) {
                // Any other failure while reading the token also clears the AIC.
                current.unsetAIC();
            }
        }
    }

    /** {@inheritDoc} */
    public void receive_request( ServerRequestInfo ri ) throws ForwardRequest {

        Current current = null;
        try {
        	current = (Current) orb.resolve_initial_references("OMSecSecurityCurrent");
        } catch (InvalidName ex)  {
        	logger.trace(1, this.getClass(), "The Current was not set; AIC will not be unpacked");
        	return;
        } catch (Exception ex) {
	        // Any other failure to obtain the Current also skips extraction.
	        return;
	    }  
	     
        ServiceContext sc = null;
        SASContextBody body = null;
        try {
            // Here a missing or undecodable context returns without clearing, so the AIC set by
            // receive_request_service_contexts stays in place.
            sc = ri.get_request_service_context(SecurityAttributeService.value);
            body = SASContextBodyHelper.extract(codec.decode_value(sc.context_data, SASContextBodyHelper.type()));
        } catch (org.omg.CORBA.BAD_PARAM bp) {
        	// No SAS service context in this request
            return;
        } catch (Exception ex) {
            return;
        }

        if (body == null) {
        	current.unsetAIC();
        	return;
        }
        
        int picked = body.discriminator();

        switch ( picked ) {
        
        // EstablishContext message
        case MTEstablishContext.value:

            EstablishContext ec = null;
            try {
                ec = body.establish_msg( ); 
                if (ec.identity_token != null) {
                	String idToken = null;
                	byte[] idBytes = null;
                	try {
                		idBytes = ec.identity_token.principal_name(); 
						// A null principal name makes the String constructor throw
						// NullPointerException, which the outer catch turns into clearing the AIC.
						idToken = new String(idBytes);
                	} catch (org.omg.CORBA.BAD_OPERATION bo) {
                		try {
                			idBytes = ec.identity_token.dn();
							idToken = new String(idBytes);
                		} catch (org.omg.CORBA.BAD_OPERATION boa) {
                		}	
                	}
           			if( idToken != null ) {
           				current.setAIC(idToken);	
           			} else {
           				current.unsetAIC();
           			}
                } else {
                	current.unsetAIC();
                }
            } catch ( Exception ex ) {
                current.unsetAIC();
            }
        }
    }

    /** {@inheritDoc} */
    public void send_reply( ServerRequestInfo ri ) {
    }

    /** {@inheritDoc} */
    public void send_exception( ServerRequestInfo ri ) throws ForwardRequest {
    }

    /** {@inheritDoc} */
    public void send_other( ServerRequestInfo ri ) throws ForwardRequest {
    }
}
