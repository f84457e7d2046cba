/*
 * Checks that a client ORB given an IOR with several IIOP profiles calls through one it can reach,
 * and that CppProfileSelector, called directly, falls back to the first profile. start runs once
 * and fills the shared static state: a server ORB with security off and one servant, that
 * servant's IOR, a client ORB and a CDR codec made by the client. The helpers then build test IORs
 * from the server's first profile. profile gives that profile or a copy pointing at a closed port,
 * ior puts profiles in the given order, and string or profiles turn the result into a stringified
 * reference or into JacORB profiles.
 */
package se.elnolia.security.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import org.jacorb.orb.Delegate;
import org.jacorb.orb.ParsedIOR;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.ETF.Profile;
import org.omg.IIOP.ProfileBody_1_1;
import org.omg.IIOP.ProfileBody_1_1Helper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHelper;
import org.omg.IOP.TaggedProfile;

import se.elnolia.security.corba.interceptor.CppProfileSelector;

/**
 * Of an IOR's profiles, the client takes the first reachable one.
 */
public class ProfileSelectionTest
{
    /**
     * Besides making the calls, the client ORB creates the Anys and parses the test IORs, so start
     * must run before any helper.
     */
    private static ORB client;
    /**
     * CDR encapsulation codec used both ways: to decode a profile body and to encode a whole IOR
     * for stringifying.
     */
    private static Codec codec;
    /**
     * The servant's real IOR; its first profile is the template for every test profile and its
     * type_id is reused.
     */
    private static IOR ior;

    @BeforeClass
    public static void start() throws Exception
    {
        // Set before either ORB starts, so both run with the security state OFF.
        ORBInit.setCorbaSecurityState("OFF");
        ORB server = TestCaller.startOrb(true);
        TestCaller.allowed.add("op");
        // The view returns an empty string, so calling operation "op" replies "op " (operation, a
        // space, then the view).
        ObjectImpl target = (ObjectImpl) TestCaller.activate(server, orb -> "");
        // Takes the raw IOR from JacORB's delegate so its TaggedProfiles can be copied and edited.
        ior = ((Delegate) target._get_delegate()).getParsedIOR().getIOR();
        client = TestCaller.startOrb(false);
        // Encoding CDR encapsulation, version 1.2.
        codec = CodecFactoryHelper.narrow(client.resolve_initial_references("CodecFactory"))
            .create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
    }

    /** The server's profile, or the same at a port where no one listens. */
    private static TaggedProfile profile(boolean live) throws Exception
    {
        // Assumes profile 0 is an IIOP profile whose data decodes as a ProfileBody_1_1.
        TaggedProfile real = ior.profiles[0];
        if (live)
        {
            return real;
        }
        int port;
        // Port 0 lets the OS pick a free port, and try-with-resources closes the socket, so
        // nothing listens there and a connect is refused.
        try (ServerSocket closed = new ServerSocket(0))
        {
            port = closed.getLocalPort();
        }
        // The encapsulation carries no TypeCode, so decode_value must be given ProfileBody_1_1's
        // type.
        ProfileBody_1_1 body = ProfileBody_1_1Helper.extract(codec.decode_value(real.profile_data, ProfileBody_1_1Helper.type()));
        // The IDL port is an unsigned short carried in a Java short, so the cast keeps the 16
        // bits: port 50000 becomes -15536 and is read back as 50000.
        body.port = (short) port;
        Any any = client.create_any();
        ProfileBody_1_1Helper.insert(any, body);
        // Keeps the real tag, so the copy still parses as an IIOP profile with only the port
        // changed.
        return new TaggedProfile(real.tag, codec.encode_value(any));
    }

    private static IOR ior(TaggedProfile... profiles)
    {
        // Same type_id as the servant; the profiles keep the order they are passed in.
        return new IOR(ior.type_id, profiles);
    }

    /**
     * Produces the stringified form "IOR:" plus the hex of the IOR's CDR encapsulation, which
     * string_to_object reads back.
     */
    private static String string(IOR ior) throws Exception
    {
        Any any = client.create_any();
        IORHelper.insert(any, ior);
        StringBuilder text = new StringBuilder("IOR:");
        for (byte b : codec.encode_value(any))
        {
            // Masking with 0xff gives two hex digits for negative bytes, so -1 is written "ff",
            // not "ffffffff".
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    private static List<Profile> profiles(IOR ior)
    {
        // The cast requires the client to be a JacORB ORB.
        return new ParsedIOR((org.jacorb.orb.ORB) client, ior).getProfiles();
    }

    @Test
    public void callGoesToTheFirstReachableProfile() throws Exception
    {
        // The unreachable profile comes first and the live one second, so the call only succeeds
        // if the client gets past the first.
        String twoProfiles = string(ior(profile(false), profile(true)));
        assertEquals("op ", TestCaller.call(client, client.string_to_object(twoProfiles), "op"));
    }

    @Test
    public void firstProfileWhenOnlyOneNoneReachableOrCheckOff() throws Exception
    {
        // The selector is used on its own, outside any ORB, with null as its second argument.
        CppProfileSelector selector = new CppProfileSelector();
        // An empty list gives null.
        assertNull(selector.selectProfile(Collections.emptyList(), null));
        List<Profile> dead = profiles(ior(profile(false), profile(false)));
        // A single profile is returned even though nothing listens on its port.
        assertSame(dead.get(0), selector.selectProfile(dead.subList(0, 1), null));
        // When no profile is reachable, the first one is chosen.
        assertSame(dead.get(0), selector.selectProfile(dead, null));
        List<Profile> deadThenLive = profiles(ior(profile(false), profile(true)));
        // With the check disabled, the first profile is chosen although the second is live.
        System.setProperty(CppProfileSelector.SE_ERICSSON_SECURITY_CORBA_PROFILE_CHECK_ENABLED, "false");
        assertSame(deadThenLive.get(0), selector.selectProfile(deadThenLive, null));
    }
}
