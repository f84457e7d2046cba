package se.elnolia.security.corba;

/**
 * Decides per request whether a subject may perform an operation on a resource path under a
 * policy.
 */
public interface AccessControlEnabler
{
    public final static String SERVICE_NAME = "AccessControlEnabler";

    /**
     * This method is called to find out if a
     * request should be allowed to access an object.
     */
    public boolean isAuthorized(String policyId,
                                String subjectId,
                                String resourcePath,
                                String operation);
}
