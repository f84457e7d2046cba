package se.elnolia.security.corba.interceptor;

import com.prismtech.corba.security.SSLServerCurrent;
import com.prismtech.corba.security.X509CertificateChainPrincipal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.LocalObject;

import se.elnolia.security.corba.CSUPrincipal;
import se.elnolia.security.corba.Current;
import se.elnolia.security.corba.ORBInit;
import se.elnolia.security.corba.PrngAdapter;

/**
 * This is an implementation of the OMG standardized CORBA interface Current. It is used by Jacorb to
 * implement handling of principals in CORBA security.
 *
 */
public class CurrentImpl extends LocalObject implements Current {

	/** 
	 * Serial version id for binary compatibility between different class versions.
	 */
    private static final long serialVersionUID = 1L;

    /**
     * Source of the local and connection principals. Only delegated principals and AICs are kept
     * in this class.
     */
    private final SSLServerCurrent sslCurrent;
    /**
     * Keyed by the calling thread id truncated to int. An entry stays until the matching unset or
     * remove method runs on the same thread, so every set needs that cleanup before the thread
     * serves another call.
     */
    private Map clientPrincipalMap = Collections.synchronizedMap(new HashMap());
    /**
     * Holds the AIC per thread, with the same keying and cleanup rule as clientPrincipalMap.
     */
    private Map clientAICMap = Collections.synchronizedMap(new HashMap());
    /**
	 * Map keeps track of mapping between the server thread and 
	 * the corresponding client thread when performing delegation. 
	 */
    private Map serverClientMap = Collections.synchronizedMap(new HashMap());
    /**
	 * Trace and error logging interface.
	 * **/
    private static TraceErrorLogger logger = new TraceErrorLogger();
    
	/** Class of this type, used when logging from a static context. */
	private static final Class thisClass = CurrentImpl.class;

    /**
     * Created lazily by getSecureRandom() and shared by all callers.
     */
    private static SecureRandom random = null;

    CurrentImpl(SSLServerCurrent sslCurrent) {
        this.sslCurrent = sslCurrent;
    }

    /**
     * Returns the Principal that represents this server. In the case of WessPEP this is 
     * the Principal of the (JVM) instance that runs the Auth. Service.
     *
     * @return Principal that represents this server
     */
    public Principal getLocalPrincipal() {
        return sslCurrent.getLocalPrincipal();
    }

    /**
     * Returns the Principal that represents the client which opened this connection. This is useful
     * to find out which hosts that connects to an Auth. Service instance.
     *
     * @return the Principal of the client connected to the server. The Principal might represent
     *         a host.
     */
    public Principal getConnectionPrincipal() {
        return sslCurrent.getClientPrincipal();
    }

    /**
     * Returns the delegated Principal of the Current call. If the current thread is mapped
     * to a client thread, the Principal stored for that client thread is returned, otherwise
     * the one stored for the current thread. Returns null if none is stored.
     */
    public Principal getDelegatedPrincipal() {
    	// A server thread doing delegation is mapped to the client thread whose principal it acts
    	// for.
    	Integer clientThreadId = (Integer) serverClientMap.get(new Integer((int) Thread.currentThread().getId()));
    	if( clientThreadId == null ) {
    		/*
    		 * This is a client side call, thus the mapping to client thread id
    		 * is not needed.
    		 */
    		clientThreadId = new Integer((int) Thread.currentThread().getId());
    	}
    		
    	// Null when nothing was stored for the chosen thread id.
    	return (Principal) clientPrincipalMap.get(clientThreadId);
    }

    /**
     * Returns the acting Principal of the Current call, which is the first one available of:
     * <ul>
     * <li>the delegated Principal of the Current call,</li>
     * <li>the connection Principal,</li>
     * <li>the local Principal that represents the server Auth. Service.</li>
     * </ul>
     * @return the actual Principal of the Current call
     */
    public java.security.Principal getActingPrincipal() {
        // Falls back in order: delegated, connection, then local principal. The result is null
        // only if all three are null.
        Principal actingPrincipal = null;
        Principal delegatedPrincipal = getDelegatedPrincipal();
        if (delegatedPrincipal != null) {
            // Case I, delegated principal
            actingPrincipal = delegatedPrincipal;
        } else {
        	// Case II
            actingPrincipal = getConnectionPrincipal();
            if (actingPrincipal != null) {
            	/*
            	 * A previous call over the SSL layer have set actingPrincipal to
            	 * a non null value, return this as acting principal.
            	 */
            } else {
            	// Case III, no delegated principal and no connection principal by SSL
                actingPrincipal = getLocalPrincipal();
            }
        }
        return actingPrincipal;
    }

    /**
     * Store a Principal for delegation for the current thread. This allows a Principal
     * to be used as the ACTING Principal instead of the local Principal
     * of the current server thread.
     *
     * @param principal the Principal used as acting Principal
     */
    public void setDelegatedPrincipal(Principal principal) {
        // Replaces any principal stored earlier for this thread.
        clientPrincipalMap.put(new Integer((int) Thread.currentThread().getId()), principal);
    }
    
    /**
     * Save the AIC for the current thread
     * @param aic the AIC to store
     */
    public void setAIC(String aic) {
    	// Replaces any AIC stored earlier for this thread.
    	clientAICMap.put(new Integer((int) Thread.currentThread().getId()), aic);
    }
    
    /**
     * Destroys the mapping
     */
    public void unsetAIC() {
    	clientAICMap.remove(new Integer((int) Thread.currentThread().getId()));
    }
    
    /**
     * Retrieves the AIC for the current Thread
     * @return the AIC, null if not set
     */
    public String getAIC() {
    	Integer threadId = new Integer((int) Thread.currentThread().getId());
		return (String) clientAICMap.get(threadId);
    }

    /**
     * Used by the AC interceptor to store mapping between server thread and
     * client thread, i.e. when performing delegation.
     * 
     * @param clientThreadId The Client thread id.
     */
    public void addServerClientMapping(Integer clientThreadId) {
    	// Lets getDelegatedPrincipal() on this thread read the principal stored under
    	// clientThreadId.
    	serverClientMap.put(new Integer((int) Thread.currentThread().getId()), clientThreadId);
    }
    
    /**
     * Used by the AC interceptor to destroy mapping between server thread and
     * client thread. Called when out of an AC interceptor layer when performing
     * delegation. 
     */
    public void removeServerClientMapping() {
    	serverClientMap.remove(new Integer((int) Thread.currentThread().getId()));
    }

    /**
     * Removes the temporary Principal storage. If the service wraps any function that
     * accepts Callback objects as parameter it has to ensure that this method is called to
     * destroy the temporary storage associated with that thread.
     */
    public void unsetDelegatedPrincipal() {
    	Integer threadId = new Integer((int) Thread.currentThread().getId());
    	clientPrincipalMap.remove(threadId);
    }

    /**
     * Returns the local unique identifier of user associated with the specified Principal.
     * Each user is uniquely identified by a string.
     * <p>
     * If the WessPEP user names provider embedded in an {@link X509CertificateChainPrincipal} (i.e. by
     * using the method {@link CurrentImpl#getConnectionPrincipal()} ) they are stored in the
     * UniqueID field of the X509.v3 certificate.
     * </p>
     * <p>
     * WessPEP also provides user names in Principals of type {@link CSUPrincipal}. 
     * The user name is here stored in the subject unique id of the {@link CSUPrincipal}.
     * </p>
     * <p>
     * The following example illustrates how a Principal can be used:
     * <pre>
     * Principal p = getCurrent().getConnectionPrincipal();
     * String name = getCurrent().getUniqueID(p); 
     * </pre>
     * </p>
     *
     * @param principal the Principal
     * @return the unique identifier of the user associated with the specified Principal as a string
     */
    public String getUniqueID(Principal principal) {
    	String uniqueId = null;
        // Principal types other than the two handled below give null. A null principal reaches the
        // else branch and fails on getClass().
        if (principal instanceof X509CertificateChainPrincipal) {
            X509Certificate[] certificateChain = ((X509CertificateChainPrincipal) principal)
                    .getCertificateChain();
            // Traces every certificate in the chain, but only the first one's id is returned.
            for (int i = 0; i < certificateChain.length; i++) {
                logger.trace(2, this.getClass(), "subject name " + i + ": "
                        + certificateChain[i].getSubjectDN().getName() + " Unique id value: "
                        + getUniqueID(certificateChain[i]));
            }
            /** Client certificate is first in chain */
            if (certificateChain != null && certificateChain.length > 0) {
                uniqueId = getUniqueID(certificateChain[0]);
            }
        } else if (principal instanceof CSUPrincipal) {
            uniqueId = ((CSUPrincipal) principal).getSubjectUniqueID();
        } else {
            logger.trace(1, this.getClass(), "Current.getUniqueID() Unknown principal format: "
                    + principal.getClass().getName());
        }
        return uniqueId;
    }
    
    
    /*
     * Utility function to extract bit sequence from subjectUniqueID in an X509Certificate.
     */
    private static String getUniqueID(X509Certificate x509) {
        if (x509 == null) {
            return null;
        }
        String uniqueID = null;
        boolean[] subjectUniqueID = x509.getSubjectUniqueID();
        if (subjectUniqueID != null) {
            // Bits are packed most significant first, eight per byte. For example, the bits
            // 0,1,0,0,0,0,0,1 give the byte 0x41.
            byte[] uniqueAs8Bytes = new byte[subjectUniqueID.length / 8];
            for (int i = 0; i < subjectUniqueID.length; i++) {
                uniqueAs8Bytes[i / 8] = (byte) (uniqueAs8Bytes[i / 8] << 1);
                if (subjectUniqueID[i]) {
                    uniqueAs8Bytes[i / 8]++;
                }
            }
            try {
                // UTF-8 must be supported by every Java platform, so the catch is not expected to
                // run.
                uniqueID = new String(uniqueAs8Bytes, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                logger.traceError(thisClass, "Couldn't fetch certificate UniqueID", e1);
            }
        }
        return uniqueID;
    }

    /**
     * Determines if the object associated with the user's credentials is local to the server. This 
     * check is perform by simply check if the acting principal is the local one.
     * 
     * @return true if the object associated with the users credentials is local to the server
     */
    public boolean isLocal() {
        Principal actingPrincipal = getActingPrincipal();
        
        if (actingPrincipal != null) {
            // True only when the acting principal equals the local one. That happens when no
            // delegated or connection principal was found, or when one of them equals the local
            // principal.
            if (actingPrincipal.equals(getLocalPrincipal())) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Returns the shared random number generator, creating it on first use. It is seeded
	 * from the platform's seed source, the system time and, on the server, additionally from the PRNGD. If the PRNGD
	 * cannot be used the system time is used again.
	 * @return the random number generator
	 */
	public static SecureRandom getSecureRandom() {
		// The first call decides, through ORBInit.isServer() at that moment, whether PRNGD seeding
		// happens. Later calls return the same instance unchanged.
		if (random == null) {
            // Seeded with 20 bytes from the platform seed source. The setSeed() calls below add to
            // this seed rather than replace it.
            random = new SecureRandom(SecureRandom.getSeed(20));
           	random.setSeed(System.currentTimeMillis());
            /*
             * If this method is called on the client side it might also be called
             * before the server has been fully initialized, hence, the PRNGD might 
             * not be available.
             * We only seed from the PRNGD if we are on the server.
             */
            if (ORBInit.isServer()) {
	            try {
					random.setSeed(new PrngAdapter().getRandomBytes());
				} catch (IOException e) {
					logger.info(thisClass, "Could not use PRNGD, setting seed from system time");
					// Keeps the generator usable when PRNGD can't be read; only the time is added.
					random.setSeed(System.currentTimeMillis());
				} 
            }
        }

		logger.trace(1, thisClass, "getSecureRandom");
        
        return random;
	}
    
}
