package se.elnolia.security.corba;

import java.security.Principal;

/**
 * OMSec standard Security Current interface
 */
public interface Current extends org.omg.CORBA.Current
{
    /**
     * Service name that must be used when bind this interface in the
     * INSKeyRepository so that the Interceptors that need it can find it.
     */
    public final static String serviceName = "OMSecSecurityCurrent";

    /**
     * See OMSec standard.
     */
    public Principal getLocalPrincipal();

    /**
     * See OMSec standard.
     */
    public Principal getConnectionPrincipal();

    /**
     * See OMSec standard.
     */
    public Principal getDelegatedPrincipal();

    /**
     * See OMSec standard.
     */
    public Principal getActingPrincipal();

    /**
     * See OMSec standard.
     */
    public void setDelegatedPrincipal(Principal theDelegatedCredentials);

    /**
     * See OMSec standard.
     */
    public String getUniqueID(Principal user);

    /**
     * See OMSec standard.
     */
    public void unsetDelegatedPrincipal();

    /**
     * When authenticate an unencrypted connection provider with
     * system credentials, set this flag to true.
     */
    public boolean isLocal();

    /**
     * Get the Authorization in Context.
     */
    public String getAIC();

    /**
     * Put this AIC in the current context.
     */
    public void setAIC(String aic);

    /**
     * Clear the AIC.
     */
    public void unsetAIC();
}
