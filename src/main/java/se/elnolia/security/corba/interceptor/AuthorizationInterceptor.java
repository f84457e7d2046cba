/*
 * Server-side authorization for CORBA requests. receive_request first looks for the shared-secret
 * and client-thread service contexts added by ClientAuthorizationInterceptor; when the secret
 * matches, the caller's thread id is recorded in the security Current and, if no delegated
 * principal is set, the request passes without a check. Otherwise the acting principal's unique
 * ID, the target interface and the operation go to the AccessControlEnabler, and a refusal raises
 * NO_PERMISSION before the servant runs. send_reply and send_exception remove the thread mapping
 * added for the request.
 */
package se.elnolia.security.corba.interceptor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.Principal;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

import se.elnolia.security.corba.AccessControlEnabler;
import se.elnolia.security.corba.Current;

/**
 *  Interceptor responsible for server side authorization.
 *
 */
public class AuthorizationInterceptor extends LocalObject implements
		ServerRequestInterceptor {

	//the access control implementation
	private AccessControlEnabler impl = null;
	/**
	 * Resolved lazily and cached by getCurrent.
	 */
	private Current gCurrent = null;
	private ORB orb = null;
	private byte[] sharedSecret = null;

	//error codes
	public static final int NO_AUTHORIZATION = 10000;
	/**
	 * Minor code of NO_PERMISSION when the caller has no subject unique ID; NO_AUTHORIZATION is
	 * the minor code when the access check itself refuses.
	 */
	public static final int SUBJECT_UNIQUE_ID_MISSING = 10001;

	private static TraceErrorLogger logger = new TraceErrorLogger();

	/**
	 * @throws INITIALIZE
	 */
	public AuthorizationInterceptor(ORB theOrb, byte[] theSharedSecret)
			throws INITIALIZE {
		sharedSecret = theSharedSecret;
		orb = theOrb;
		try {
			// Resolved once at construction; if the ORB has no such reference the interceptor
			// cannot be built and an INITIALIZE system exception is raised instead.
			impl = (AccessControlEnabler) theOrb
					.resolve_initial_references("AccessControlEnabler");
		} catch (InvalidName e) {
			logger.info(this.getClass(), "Could not resolve AccessControlEnabler");
			throw new INITIALIZE("Could not resolve AccessControlEnabler");
		}
	}

	public void receive_request_service_contexts(ServerRequestInfo ri)
			throws ForwardRequest {
		// not needed here
	}

	public void receive_request(ServerRequestInfo ri) throws ForwardRequest {
		String aMethod = ri.operation();
		CurrentImpl current = (CurrentImpl) getCurrent(orb);
		String anInterface = ri.target_most_derived_interface();

		// find out if the client called us internally
		ServiceContext sharedSecretContext = null;
		boolean calledInternal = false;
		try {
			// find out if the client called us within the process
			sharedSecretContext = ri.get_request_service_context(CSUInit.SHARED_SECRET_CONTEXT_ID);
			// get_request_service_context raises BAD_PARAM when a context is absent, so if the
			// secret arrives without a thread context this line throws before validateSecret runs
			// and calledInternal stays false, giving the full access check.
			ServiceContext threadContext = ri.get_request_service_context(CSUInit.CLIENT_THREAD_CONTEXT_ID);
			if (sharedSecretContext != null) {
				calledInternal = validateSecret(sharedSecretContext.context_data);
			}

			if (calledInternal && threadContext != null) {
				ByteArrayInputStream bis = new ByteArrayInputStream(
						threadContext.context_data);
				DataInputStream dis = new DataInputStream(bis);
				try {
					// Four big-endian bytes, matching the writeInt in
					// ClientAuthorizationInterceptor.
					int threadInt = dis.readInt();

					current.addServerClientMapping(new Integer(threadInt));
				} catch (IOException e) {
					logger.trace(1, this.getClass(),
						"Could not read client thread id: " + e);
				}
			}
		} catch (BAD_PARAM e) {
			// service context not present in the request
		}

		// An internal call acting under a delegated principal still goes through the access check
		// below.
		if (calledInternal && current.getDelegatedPrincipal() == null) {
			// The caller is internal and not using any delegated principal.
			// No need for checking AC.
			logger.trace(1, this.getClass(),
					"Request is local and no DP set => no access control performed");

			return;
		}

		String userUid = null;
		String userDeleg = null;

		Principal p = current.getActingPrincipal();
		if (p != null) {
			userDeleg = p.getName();
		}
		userUid = current.getUniqueID(p);
		if (userUid == null) {
			logger
					.trace(1, this.getClass(),
							"X.509 v3 ext. subjectUniqueID is missing in Client certificate");
			throw new NO_PERMISSION(SUBJECT_UNIQUE_ID_MISSING,
					CompletionStatus.COMPLETED_NO);
		}
		if (userUid != null) {
			userDeleg = null;
		}

		// isAuthorized gets the unique ID, the delegate name cleared just above, the most-derived
		// interface id and the operation name; a refusal uses COMPLETED_NO to tell the client the
		// operation was not run.
		if (!impl.isAuthorized(userUid, userDeleg, anInterface, aMethod)) {
			logger.trace(1, this.getClass(), anInterface + "." + aMethod
					+ "is not allowed for: " + userUid);
			throw new NO_PERMISSION("The operation " + anInterface + "."
					+ aMethod + " is not allowed for user " + userUid,
					NO_AUTHORIZATION, CompletionStatus.COMPLETED_NO);
		}
	}

	/**
	 * True only when the received context data has the same length and bytes as the secret given
	 * to the constructor; a length mismatch returns before any byte is compared.
	 */
	private boolean validateSecret(byte[] arg) {

		if (arg.length != sharedSecret.length) {
			return false;
		}

		for (int i = 0; i < arg.length; i++) {
			if (arg[i] != sharedSecret[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Ends the server-to-client thread mapping added in receive_request once the reply goes out.
	 */
	public void send_reply(ServerRequestInfo ri) {
		((CurrentImpl) getCurrent(orb)).removeServerClientMapping();
	}

	public void send_exception(ServerRequestInfo ri) throws ForwardRequest {
		((CurrentImpl) getCurrent(orb)).removeServerClientMapping();
	}

	public void send_other(ServerRequestInfo ri) throws ForwardRequest {
		// not needed here
	}

	public String name() {
		return "AuthorizationInterceptor";
	}

	public void destroy() {
	}

	/**
	 * Resolves the security current once and caches it.
	 */
	private Current getCurrent(ORB orb) {
		// Once resolved, the cached Current is returned without another lookup; CSUInit registers
		// it under this name in post_init.
		if (gCurrent != null) {
			return gCurrent;
		}

		try {
			gCurrent = (Current) orb.resolve_initial_references("OMSecSecurityCurrent");
		} catch (InvalidName e) {
			throw new INITIALIZE("Could not resolve OMSecSecurityCurrent");
		}
		return gCurrent;
	}
}
