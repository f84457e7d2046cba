/*
 * Runs one servant under the root POA that accepts any operation name and ignores the request
 * body. It replies with the string "<operation> done". Before replying, it prints the caller's
 * AIC, acting principal and unique ID from the Security Current, or a security-off note. main
 * activates the POA manager, creates the reference, writes its IOR as US-ASCII to the file named
 * by args[0] for ExampleClient, and then blocks in orb.run.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Principal;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

import se.elnolia.security.corba.Current;

/**
 * The example server: one servant that answers any operation without
 * arguments with a string, as an IDL skeleton would (there is no IDL compiler
 * here). Its IOR goes to the file named by the first argument.
 * Start with -Dse.elnolia.security.corba.is_server=true.
 */
public class ExampleServer extends Servant implements InvokeHandler
{
    private final ORB orb;

    ExampleServer(ORB orb)
    {
        this.orb = orb;
    }

    public OutputStream _invoke(String operation, InputStream in, ResponseHandler handler)
    {
        String caller;
        try
        {
            // The Current is resolved on every call rather than once in the constructor.
            // InvalidName means the ORB has no Security Current registered.
            Current current = (Current) orb.resolve_initial_references(Current.serviceName);
            Principal acting = current.getActingPrincipal();
            caller = " AIC=" + current.getAIC() + " acting principal=" + acting
                + " unique ID=" + current.getUniqueID(acting);
        }
        catch (org.omg.CORBA.ORBPackage.InvalidName e)
        {
            caller = " (security off: no Security Current)";
        }
        System.out.println("ExampleServer: " + operation + caller);
        OutputStream out = handler.createReply();
        // The reply holds only a string, which matches the tk_string return type the client sets.
        out.write_string(operation + " done");
        return out;
    }

    public String[] _all_interfaces(POA poa, byte[] objectId)
    {
        // servant_to_reference takes the first entry as the type ID written into the IOR.
        return new String[] {"IDL:Example:1.0"};
    }

    public static void main(String[] args) throws Exception
    {
        ORB orb = ExampleInit.startOrb();
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        org.omg.CORBA.Object target = poa.servant_to_reference(new ExampleServer(orb));
        Files.write(Paths.get(args[0]), orb.object_to_string(target).getBytes("US-ASCII"));
        System.out.println("ExampleServer: ready, IOR in " + args[0]);
        orb.run();
    }
}
