package se.elnolia.security.corba.interceptor;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.UserException;
import org.omg.CSIIOP.TAG_SECIOP_SEC_TRANS;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.IIOP.ProfileBody_1_0Helper;
import org.omg.IIOP.ProfileBody_1_1;
import org.omg.IIOP.ProfileBody_1_1Helper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHelper;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.SSLIOP.SSL;
import org.omg.SSLIOP.SSLHelper;
import org.omg.SSLIOP.TAG_SSL_SEC_TRANS;
import org.omg.Security.EstablishTrustInTarget;

import se.elnolia.security.corba.Context;

/**
 * This class offers a mechanism for determining whether an object
 * reference supports SSL.
 *
 */
public class 
	ContextImpl 
extends 
	LocalObject 
implements 
	Context
{
	private static TraceErrorLogger logger = new TraceErrorLogger();
	private static final Class thisClass = ContextImpl.class;
	
	private final ORB orb;

    /**
	 * Creates a context for the given ORB.
     *
     * @param    orb The ORB returned from the ORBInitializer.
     */
    ContextImpl(ORB orb) {
    	this.orb = orb;
    }
    
    /**
     * @param obj The obj to investigate.
     * @return true if SSL used, otherwise false.  
     * This method makes no remote calls; the result is taken from the
     * SSL component of the IIOP profile in the object's IOR.
     */
	public boolean isSecure(org.omg.CORBA.Object obj) {
		// the first 4 chars are the "IOR:" prefix,
		// the rest is hex encoded, two chars per byte, which
		// we must unpack byte by byte. 
		String iorString = orb.object_to_string(obj);
		// create byte[] containing the ior
		byte[] iorBytes = new byte[(iorString.length() - 4) / 2];
		// unpack the iorString.
		for(int i = 0; i < iorBytes.length; i++) {
			// Byte i comes from the characters at 4+2i and 4+2i+1. For example, "1f" gives (1 <<
			// 4) | 15 = 0x1f. The length (n - 4) / 2 drops a trailing odd character.
			char highHex = iorString.charAt(4 + i * 2);
			char lowHex = iorString.charAt(4 + i * 2 + 1);
			iorBytes[i] = (byte) ((TO_BYTE[highHex] << 4) | TO_BYTE[lowHex]);
		}		

		// create a codec...
		try {
			// A stringified IOR is the hex form of a CDR encapsulation, so a CDR_ENCAPS 1.0 codec
			// decodes it back into an IOR.
			Codec codec = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory")).create_codec(new Encoding(
					ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 0));
			// from the iorBytes create the ior type.
			IOR myIor = IORHelper.extract(codec.decode_value(iorBytes, IORHelper.type()));
			// loop until ior of iiop type is found.
			TaggedProfile iiop = null;
			Any decoded = null;
			Any decodedProfileBody = null;
			if(myIor.profiles != null) {
				for(int i = 0; i < myIor.profiles.length; i++) {
					// Only the first IIOP profile is examined. Later IIOP profiles are ignored.
					if(myIor.profiles[i].tag == TAG_INTERNET_IOP.value) {
						iiop = myIor.profiles[i];
						break;
					}
				}
			}
			if(iiop == null) {
				    String msg =  
				    "Context.isSecure(): No iiop profile found in ior!";
					logger.trace(
							1,
							this.getClass(),
							msg);
				return false;
			}
			// unpack profileBody_1_0 from the IOR profile;
			// only decoded to validate the profile data
			decoded = codec.decode_value(iiop.profile_data, ProfileBody_1_0Helper.type());
			ProfileBody_1_0Helper.extract(decoded);
			
			// extract needed fields from profileBody_1_1
			decodedProfileBody = codec.decode_value(iiop.profile_data, ProfileBody_1_1Helper.type());
			
			ProfileBody_1_1 profileBody = ProfileBody_1_1Helper.extract(decodedProfileBody);
			// profile_body
			TaggedComponent sslTaggedComponent = null;
			// The first security transport tag found wins. SECIOP and TLS components are decoded
			// as the SSLIOP SSL struct as well.
			for(int i = 0; i < profileBody.components.length; i++) {
				switch(profileBody.components[i].tag) {
					case TAG_SSL_SEC_TRANS.value:
						sslTaggedComponent = profileBody.components[i];
						// DONE
						break;
					case TAG_SECIOP_SEC_TRANS.value:
					case TAG_TLS_SEC_TRANS.value:
						// other secure transport tags
						sslTaggedComponent = profileBody.components[i];
						// DONE
						break;
				}
				if (sslTaggedComponent != null) {
					break;
				}

			}
			if (sslTaggedComponent == null) {
				return false;
			}
			
			// from the sslTaggedComponent extract the ssl parameters.
			SSL sslParameters = null;
			decoded = codec.decode_value(sslTaggedComponent.component_data, SSLHelper.type());
			sslParameters = SSLHelper.extract(decoded);
			// The reference counts as secure only when target_supports includes the
			// EstablishTrustInTarget bit. Other option bits do not affect the result.
			if((sslParameters.target_supports & EstablishTrustInTarget.value) != 0) {
				return true;
			} else {
				return false;
			}
		} catch(UserException ue) {
			logger.traceStack(
					1,
					thisClass,
					ue.toString(),
					ue);
			return false;
		}
	}
	
	/**
	 * The table is indexed by character code, so it covers codes 0 to 255 only.
	 */
	private static final int TO_BYTE_LENGTH = 256;
	// maps hex digit characters to their values, -1 for all others
	private static final byte[] TO_BYTE;
	static {
		TO_BYTE = new byte[TO_BYTE_LENGTH];
		for(int i = 0; i < TO_BYTE_LENGTH; i++) {
			TO_BYTE[i] = (byte) 0xff;
		}
		TO_BYTE['0'] = (byte) 0x0;
		TO_BYTE['1'] = (byte) 0x1;
		TO_BYTE['2'] = (byte) 0x2;
		TO_BYTE['3'] = (byte) 0x3;
		TO_BYTE['4'] = (byte) 0x4;
		TO_BYTE['5'] = (byte) 0x5;
		TO_BYTE['6'] = (byte) 0x6;
		TO_BYTE['7'] = (byte) 0x7;
		TO_BYTE['8'] = (byte) 0x8;
		TO_BYTE['9'] = (byte) 0x9;
		TO_BYTE['a'] = (byte) 0xa;
		TO_BYTE['b'] = (byte) 0xb;
		TO_BYTE['c'] = (byte) 0xc;
		TO_BYTE['d'] = (byte) 0xd;
		TO_BYTE['e'] = (byte) 0xe;
		TO_BYTE['f'] = (byte) 0xf;
		TO_BYTE['A'] = (byte) 0xa;
		TO_BYTE['B'] = (byte) 0xb;
		TO_BYTE['C'] = (byte) 0xc;
		TO_BYTE['D'] = (byte) 0xd;
		TO_BYTE['E'] = (byte) 0xe;
		TO_BYTE['F'] = (byte) 0xf;
	}
}
