/*
 * Registers the application's callbacks as initial references while the ORB is being set up. These
 * are an access check, a node password source, a log adapter that prints to standard output, and a
 * SecurityLogger that prints each call. startOrb sets the system property that names this class as
 * an ORB initializer, and only then asks ORBInit for the ORB. All settings are read from system
 * properties each time a callback runs, not when it is registered.
 */
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;

import se.elnolia.security.corba.AccessControlEnabler;
import se.elnolia.security.corba.NodeCredPasswordFetcher;
import se.elnolia.security.corba.ORBInit;
import se.elnolia.security.corba.SecurityLogger;
import se.elnolia.security.corba.TraceErrorLogAdapter;

/**
 * The example application's ORB initializer: hands in what the CSU resolves.
 * The AccessControlEnabler allows the operations listed in -Dexample.allowed
 * (comma separated); the NodeCredPasswordFetcher gives -Dexample.nodePassword.
 */
public class ExampleInit extends LocalObject implements ORBInitializer
{
    /**
     * Starts the application's ORB through the CSU, with this initializer.
     */
    public static ORB startOrb()
    {
        // ORB initializer classes are taken from properties when the ORB is created, so this
        // property must be set before getORB.
        System.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.ExampleInit", ExampleInit.class.getName());
        return ORBInit.getORB();
    }

    public void pre_init(ORBInitInfo info)
    {
        try
        {
            info.register_initial_reference(AccessControlEnabler.SERVICE_NAME, new Enabler());
            info.register_initial_reference(NodeCredPasswordFetcher.SERVICE_NAME, new Fetcher());
            info.register_initial_reference(TraceErrorLogAdapter.SERVICE_NAME, new LogAdapter());
            // register_initial_reference needs a CORBA Object, so the proxy implements both
            // SecurityLogger and org.omg.CORBA.Object. Each SecurityLogger method only prints its
            // name and arguments and returns null. Every other method, including toString, equals
            // and hashCode, is handed on.
            info.register_initial_reference(SecurityLogger.SERVICE_NAME, (org.omg.CORBA.Object) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SecurityLogger.class, org.omg.CORBA.Object.class},
                (self, method, args) -> {
                    if (method.getDeclaringClass() != SecurityLogger.class)
                    {
                        // this is the enclosing initializer, not the proxy self. It is a
                        // LocalObject, so it can answer the org.omg.CORBA.Object methods.
                        return method.invoke(this, args);
                    }
                    System.out.println("SecurityLogger: " + method.getName() + " " + Arrays.toString(args));
                    return null;
                }));
        }
        catch (InvalidName e)
        {
            // pre_init cannot throw the checked InvalidName, which the standard raises for an
            // empty or already registered name. It is turned into an unchecked exception, which
            // stops ORB start.
            throw new IllegalStateException(e);
        }
    }

    public void post_init(ORBInitInfo info)
    {
    }

    static class Enabler extends LocalObject implements AccessControlEnabler
    {
        public boolean isAuthorized(String policyId, String subjectId, String resourcePath, String operation)
        {
            // Matching is exact, with no trimming. For example, "a, b" allows "a" and " b" but not
            // "b".
            boolean allowed = Arrays.asList(System.getProperty("example.allowed", "").split(",")).contains(operation);
            System.out.println("AccessControlEnabler: " + policyId + " " + subjectId + " " + resourcePath + "."
                + operation + (allowed ? " allowed" : " denied"));
            return allowed;
        }
    }

    static class Fetcher extends LocalObject implements NodeCredPasswordFetcher
    {
        public String getNodeCredPassword() throws NodeCredPasswdNotAccessibleException
        {
            String password = System.getProperty("example.nodePassword");
            if (password == null)
            {
                // With example.nodePassword unset, the caller gets this exception rather than a
                // null password.
                throw new NodeCredPasswdNotAccessibleException();
            }
            return password;
        }
    }

    static class LogAdapter extends LocalObject implements TraceErrorLogAdapter
    {
        public void traceError(Class clazz, String msg, Throwable t)
        {
            System.out.println("ERROR " + clazz.getName() + ": " + msg + " " + t);
        }

        public void info(Class clazz, String msg)
        {
            System.out.println("INFO " + clazz.getName() + ": " + msg);
        }

        public void trace(int level, Class clazz, String msg)
        {
            // Boolean.getBoolean is true only when the property equals "true", ignoring case. The
            // level is printed but never used as a filter.
            if (Boolean.getBoolean("se.elnolia.security.debug"))
            {
                System.out.println("TRACE" + level + " " + clazz.getName() + ": " + msg);
            }
        }
    }
}
