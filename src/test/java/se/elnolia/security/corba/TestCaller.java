package se.elnolia.security.corba;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * The application's part in the tests: its ORB initializer hands in what the
 * CSU resolves, its servant answers string operations, and it makes calls.
 */
public class TestCaller extends LocalObject implements ORBInitializer
{
    /** Operations the AccessControlEnabler allows. */
    public static final Set<String> allowed = ConcurrentHashMap.newKeySet();
    /** What the AccessControlEnabler was asked: "policyId subjectId resourcePath operation". */
    public static final List<String> asked = new CopyOnWriteArrayList<String>();
    /** What the SecurityLogger was told: method name and arguments. */
    public static final List<String> logged = new CopyOnWriteArrayList<String>();
    /** The node credentials password; null: not accessible. */
    public static volatile String nodePassword = Pki.PASSWORD;
    /** Whether a NodeCredPasswordFetcher is handed in. */
    public static volatile boolean handInFetcher = true;
    /** A principal an application delegates to, with the unique ID "delegate1". */
    public static final CSUPrincipal delegated = new CSUPrincipal()
    {
        public String getSubjectUniqueID()
        {
            return "delegate1";
        }

        public String getName()
        {
            return "delegate";
        }
    };

    static
    {
        // Client and server ORBs of a test share one JVM: make their calls cross the network
        System.setProperty("jacorb.iiop.enable_loopback", "off");
        // Listeners bind to loopback, which is the address the TLS session log entry is expected
        // to show.
        System.setProperty("OAIAddr", "127.0.0.1");
        System.setProperty("se.elnolia.security.port_daemon", "off");
        // Every ORB started after this class loads runs pre_init. The tests load it by calling
        // startOrb.
        System.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.TestCaller", TestCaller.class.getName());
    }

    public void pre_init(ORBInitInfo info)
    {
        class Enabler extends LocalObject implements AccessControlEnabler
        {
            public boolean isAuthorized(String policyId, String subjectId, String resourcePath, String operation)
            {
                // The check is recorded before the decision, so refused operations appear in asked
                // too, in call order.
                asked.add(policyId + " " + subjectId + " " + resourcePath + " " + operation);
                return allowed.contains(operation);
            }
        }
        class Fetcher extends LocalObject implements NodeCredPasswordFetcher
        {
            public String getNodeCredPassword() throws NodeCredPasswdNotAccessibleException
            {
                if (nodePassword == null)
                {
                    // nodePassword is read at fetch time, so a test's change applies to the next
                    // ORB start.
                    throw new NodeCredPasswdNotAccessibleException();
                }
                return nodePassword;
            }
        }
        // The proxy also implements org.omg.CORBA.Object so that it can be registered as an
        // initial reference. SecurityLogger calls are recorded in logged; all other calls go to
        // this LocalObject.
        Object logger = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {SecurityLogger.class, org.omg.CORBA.Object.class},
            (self, method, args) -> method.getDeclaringClass() == SecurityLogger.class
                ? logged.add(method.getName() + " " + Arrays.toString(args)) : method.invoke(this, args));
        try
        {
            info.register_initial_reference("AccessControlEnabler", new Enabler());
            info.register_initial_reference("SecurityLogger", (org.omg.CORBA.Object) logger);
            // Without a fetcher, a server ORB does not start.
            if (handInFetcher)
            {
                info.register_initial_reference("NodeCredPasswordFetcher", new Fetcher());
            }
        }
        catch (org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName e)
        {
            // register_initial_reference throws InvalidName for a name that is empty or already
            // registered.
            throw new IllegalStateException(e);
        }
    }

    public void post_init(ORBInitInfo info)
    {
    }

    /**
     * Starts an ORB with ORBInit.getORB(), as server or client.
     */
    public static ORB startOrb(boolean server)
    {
        // is_server is a JVM-wide property, so it is set before every start.
        System.setProperty("se.elnolia.security.corba.is_server", String.valueOf(server));
        return ORBInit.getORB();
    }

    /**
     * Asserts that the ORB does not start, for the given reason.
     */
    public static void assertStartFails(boolean server, String reason)
    {
        try
        {
            startOrb(server);
            org.junit.Assert.fail("ORB started");
        }
        catch (org.omg.CORBA.INITIALIZE e)
        {
            org.junit.Assert.assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    /**
     * Activates a servant on the server ORB that answers each operation with
     * what the servant's view of the call is, as told by the given view.
     */
    public static org.omg.CORBA.Object activate(ORB orb, Function<ORB, String> view)
        throws Exception
    {
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        // A POA manager starts in the holding state, and requests queue until it is activated.
        poa.the_POAManager().activate();
        return poa.servant_to_reference(new Servant(orb, view));
    }

    /** A servant that answers, as an IDL skeleton would, each operation with a string. */
    private static class Servant extends org.omg.PortableServer.Servant implements InvokeHandler
    {
        private final ORB orb;
        private final Function<ORB, String> view;

        Servant(ORB orb, Function<ORB, String> view)
        {
            this.orb = orb;
            this.view = view;
        }

        public OutputStream _invoke(String operation, InputStream in, ResponseHandler handler)
        {
            OutputStream out = handler.createReply();
            out.write_string(operation + " " + view.apply(orb));
            return out;
        }

        public String[] _all_interfaces(POA poa, byte[] oid)
        {
            // This repository ID is the resource path that the AccessControlEnabler receives.
            return new String[] {"IDL:Test:1.0"};
        }
    }

    /**
     * Calls a string operation on the target.
     */
    public static String call(ORB orb, org.omg.CORBA.Object target, String operation)
    {
        Request request = target._request(operation);
        // The return type must be set before invoke so that the reply is read as a string.
        request.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
        request.invoke();
        // A DII invoke reports exceptions through env() rather than throwing them. Rethrowing them
        // lets tests catch NO_PERMISSION with its minor code.
        if (request.env().exception() != null)
        {
            throw (RuntimeException) request.env().exception();
        }
        return request.return_value().extract_string();
    }
}
