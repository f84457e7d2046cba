/*
 * Starts an ORB through ExampleInit, turns the IOR text in the file named by args[0] into a
 * reference, and calls each further argument as an operation through the dynamic invocation
 * interface. Each call prints either its string result or the system exception with its minor
 * code. If the Security Current or Context cannot be resolved, the calls go on without an AIC.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;

import se.elnolia.security.corba.Context;
import se.elnolia.security.corba.Current;

/**
 * The example client: reads the server's IOR from the file named by the first
 * argument and calls the operations named by the others. With security on it
 * sets the AIC of -Dexample.aic (default "example-aic") first.
 */
public class ExampleClient
{
    public static void main(String[] args) throws Exception
    {
        ORB orb = ExampleInit.startOrb();
        // The file is read whole. Any trailing newline in it becomes part of the string given to
        // string_to_object.
        org.omg.CORBA.Object target = orb.string_to_object(new String(Files.readAllBytes(Paths.get(args[0])), "US-ASCII"));
        try
        {
            Current current = (Current) orb.resolve_initial_references(Current.serviceName);
            current.setAIC(System.getProperty("example.aic", "example-aic"));
            Context context = (Context) orb.resolve_initial_references(Context.serviceName);
            System.out.println("ExampleClient: isSecure=" + context.isSecure(target));
        }
        catch (org.omg.CORBA.ORBPackage.InvalidName e)
        {
            System.out.println("ExampleClient: security off");
        }
        for (int i = 1; i < args.length; i++)
        {
            try
            {
                Request request = target._request(args[i]);
                request.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
                request.invoke();
                // invoke stores an exception from the reply in the request's environment instead
                // of throwing it, so it is rethrown here. Only system exceptions are caught below;
                // any other exception ends main.
                if (request.env().exception() != null)
                {
                    throw request.env().exception();
                }
                System.out.println("ExampleClient: " + args[i] + " -> " + request.return_value().extract_string());
            }
            catch (SystemException e)
            {
                System.out.println("ExampleClient: " + args[i] + " -> " + e + " minor " + e.minor);
            }
        }
        orb.shutdown(true);
    }
}
