/*
 * Stand-in for the SSU login services of the node platform (a sign-in
 * service, not rebuilt here): hands out the LoginServices of this folder.
 */
package se.elnolia.security.login;

/**
 * Gives access to the login services.
 */
public class LoginServicesFactory
{
    /**
     * @return the login services
     */
    public static LoginServices getLoginServices()
    {
        return new LoginServices();
    }
}
