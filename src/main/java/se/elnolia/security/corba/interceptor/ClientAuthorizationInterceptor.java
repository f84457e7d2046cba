/*
 * Client interceptor that marks calls to objects in the same process: for each request whose
 * effective target is local it adds the shared secret and the calling thread's id as service
 * contexts, which AuthorizationInterceptor checks to skip access control. Calls to remote targets
 * are sent unchanged.
 */
package se.elnolia.security.corba.interceptor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * A client interceptor that sets a IOP service context that is used for validating
 * that the client is calling a same process server, which should not have any client
 * authentication certificate.
 *
 *
 */
public class ClientAuthorizationInterceptor extends LocalObject implements ClientRequestInterceptor {

	private ORB orb;
	private byte[] sharedSecret;
	private static TraceErrorLogger logger = new TraceErrorLogger();

	public ClientAuthorizationInterceptor(ORB orb, byte[] sharedSecret) {
		this.orb = orb;
		this.sharedSecret = sharedSecret;
	}

	public void send_request(ClientRequestInfo ri) throws ForwardRequest {

		if (!((ObjectImpl)ri.effective_target())._is_local()) {
			logger.trace(1, this.getClass(), "Call is external, do nothing");
			return;
		}

		logger.trace(1, this.getClass(),
				"Call is local, sending shared secret.");

		// Passing true replaces any context with the same id already on the request instead of
		// raising an exception.
		ri.add_request_service_context(new ServiceContext(
				CSUInit.SHARED_SECRET_CONTEXT_ID, sharedSecret), true);

		// Thread ids are longs; the cast keeps the low 32 bits, written below as four big-endian
		// bytes for readInt on the server.
		int threadId = (int) Thread.currentThread().getId();
		//write the thread object
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			dos.writeInt(threadId);
			ri.add_request_service_context(new ServiceContext(
					CSUInit.CLIENT_THREAD_CONTEXT_ID, bos
					.toByteArray()), true);
		} catch (IOException e) {
			// If writing fails the secret is still sent without a thread context, and the server's
			// lookup of that context then fails, so the call gets the full access check.
			logger.trace(1, this.getClass(),
					"Could not set thread id in ClientAuthorizationInterceptor " + e);
		}
	}

	public void send_poll(ClientRequestInfo ri) {

	}


	public void receive_reply(ClientRequestInfo ri) {

	}

	public void receive_exception(ClientRequestInfo ri)
			throws ForwardRequest {

	}


	public void receive_other(ClientRequestInfo ri) throws ForwardRequest {

	}

	public String name() {
		return "ClientAuthorizationInterceptor";
	}

	public void destroy() {

	}
}
