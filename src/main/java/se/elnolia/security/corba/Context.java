package se.elnolia.security.corba;

/**
 * OMSec standard Security Context interface
 */
public interface Context extends org.omg.CORBA.Object
{
    /**
     * Service name that must be used when bind this interface in the
     * INSKeyRepository so that the Interceptors that need it can find it.
     */
    public final static String serviceName = "OMSecSecurityContext";
    
    /**
     * Return true if the client side of this CORBA connection is secure.
     * Should be called on the server side with the Corba object that
     * identifies the client.
     */
    public boolean isSecure(org.omg.CORBA.Object clientObj);
}
