/*
 * Runs one request/response exchange with a remote service operation over a URL connection.
 * Subclasses name the service and operation, supply request arguments as strings, say how many
 * response arguments to read, and interpret them. execute writes a framed request with a
 * client-time header and closes the request stream. It then checks the first response bytes for a
 * bare error status, reads the arguments and hands them to processResponse. The request and
 * response streams are kept in fields, so one instance serves one exchange at a time; subclasses
 * reach them through getRequestStream and getResponseStream, which they may wrap.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;
import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public abstract class AbstractTransportHandler extends URLStreamHandler {

	/**
	 * Raw streams of the current exchange. execute, or the connection returned by openConnection,
	 * sets them before getRequestStream and getResponseStream are called, and those return them as
	 * they stand.
	 */
	private OutputStream outputStream;
	private PushbackInputStream inputStream;

	protected abstract String serviceName();

	protected abstract String operationName();

	/**
	 * Null means no argument writer is created, so the request carries only its headers.
	 */
	protected String[] requestArguments() {
		return null;
	}

	/**
	 * Zero by default, so execute passes an empty array to processResponse, which does nothing
	 * unless it is overridden.
	 */
	protected int responseArgumentCount() {
		return 0;
	}

	protected void processResponse(String[] response)
			throws AccessDeniedException, SessionException, AuthenticationException,
			ServerException, AccountLockedException {
	}

	protected OutputStream getRequestStream() throws IOException {
		return this.outputStream;
	}

	protected InputStream getResponseStream() throws IOException {
		return this.inputStream;
	}

	/**
	 * Returns a connection that calls url.openConnection() on first use, enables input and output,
	 * and disables caching. Its output stream frames the request with this handler's service and
	 * operation names. Its input stream is checked for an error status first, and any failure is
	 * rethrown as an IOException.
	 */
	@Override
	public final URLConnection openConnection(
			URL u) throws IOException {
		return new URLConnection(u) {

			private URLConnection delegate;

			@Override
			public synchronized void connect() throws IOException {
				if (this.connected) {
					return;
				}
				delegate = url.openConnection();
				delegate.setDoOutput(true);
				delegate.setDoInput(true);
				delegate.setUseCaches(false);
				this.connected = true;
			}

			@Override
			public InputStream getInputStream() throws IOException {
				if (!this.connected) {
					connect();
				}
				// Assigns the handler's inputStream field, so checkServerStatus and
				// getResponseStream work on this same stream; two bytes of pushback room let the
				// status check return what it read.
				inputStream = new PushbackInputStream(delegate.getInputStream(), 2);
				try {
					checkServerStatus(inputStream);
				} catch (Exception e) {
					throw new IOException(e);
				}
				return new TransportInputStream(getResponseStream());
			}

			@Override
			public OutputStream getOutputStream() throws IOException {
				if (!this.connected) {
					connect();
				}
				outputStream = delegate.getOutputStream();
				return new TransportOutputStream(getRequestStream(), serviceName(),
						AbstractTransportHandler.this.operationName());
			}
		};
	}

	/**
	 * Order matters: the request must be fully written and the output closed before getInputStream
	 * is called, and the status check must leave the response bytes unconsumed before the reader
	 * starts. The reader is closed in finally, even when processResponse throws.
	 */
	public final void execute(
			URLConnection connection) throws IOException, AccessDeniedException, SessionException, AuthenticationException, ServerException, AccountLockedException {
		outputStream = connection.getOutputStream();
		writeRequest(getRequestStream(), serviceName(), operationName());
		outputStream.flush();
		outputStream.close();
		this.inputStream = new PushbackInputStream(connection.getInputStream(), 2);
		checkServerStatus(inputStream);
		StreamTransportModule t = createResponseReader();
		try {
			processResponse(readArguments(t, responseArgumentCount()));
		} finally {
			t.close();
		}
	}

	/**
	 * Builds a DelegatingStreamTransport that reads the response stream, as possibly wrapped by a
	 * subclass, into a GrowableByteBuffer. If creating the TransportInputStream fails with an
	 * IOException whose cause is an AuthenticationException, that cause is rethrown directly, so
	 * callers see an authentication failure rather than an I/O error.
	 */
	private StreamTransportModule createResponseReader() throws AuthenticationException, IOException {
		TransportInputStream in;
		try {
			in = new TransportInputStream(getResponseStream());
		} catch (IOException e) {
			Throwable cause = e.getCause();
			if (cause instanceof AuthenticationException) {
				throw (AuthenticationException) cause;
			} else {
				throw e;
			}
		}
		StreamTransportModule t = new DelegatingStreamTransport();
		t.transfer(in, new GrowableByteBuffer());
		return t;
	}

	/**
	 * Frames the request with the service, operation and headers, then writes each argument in
	 * order through a transport module. requestArguments is evaluated once per request.
	 */
	private void writeRequest(
			OutputStream stream, String service, String operation) throws IOException {
		OutputStream out = new TransportOutputStream(stream, service, operation, createRequestHeaders());
		String[] args = requestArguments();
		if (args != null) {
			StreamTransportModule module = new DelegatingStreamTransport();
			try {
				module.transfer(null, out);
				for (int i = 0; i < args.length; i++) {
					module.writeCharsArgument(args[i]);
				}
				module.close();
			} catch (IOException e) {
				// An IOException while writing arguments is rethrown unchecked, before out is
				// closed.
				throw new RuntimeException("Error writing to request ITransport buffer", e);
			}
		}
		out.close();
	}

	/**
	 * The only header is the client's current time, formatted in the JVM default time zone.
	 */
	private Map<String, String> createRequestHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("sense.context.request.clientTime", DateFormatter.format(new Date(), TimeZone.getDefault()));
		return headers;
	}

	/**
	 * Peeks at two bytes. When the body is a single byte, that byte selects the exception: 1
	 * server, 2 session, 3 authentication, 4 account locked, 5 access denied, any other value
	 * IllegalArgumentException. Example: a body holding only the byte 3 throws
	 * AuthenticationException; an empty body reads -1 twice and reaches the default branch. The
	 * second read goes through the inputStream field, so callers pass that same field as stream.
	 */
	private void checkServerStatus(
			PushbackInputStream stream) throws IOException, SessionException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {
		int c0 = stream.read();
		int c1 = inputStream.read();
		// a lone status byte followed by the end of the stream signals a server-side error
		if (c1 == -1) {
			switch (c0) {
				case 1: {
					throw new ServerException("Server exception");
				}
				case 2: {
					throw new SessionException("Session exception");
				}
				case 3: {
					throw new AuthenticationException("Authentication exception");
				}
				case 4: {
					throw new AccountLockedException("Account locked exception");
				}
				case 5: {
					throw new AccessDeniedException(AccessDeniedReason.NO_REASON);
				}
				default: {
					throw new IllegalArgumentException("Server response unknown!");
				}
			}
		}
		// Pushback is last in, first out, so c1 goes back first and c0 is read first again; this
		// relies on the capacity of 2 given when the stream was created.
		inputStream.unread(c1);
		inputStream.unread(c0);
	}

	/**
	 * Reads exactly count arguments in arrival order; a count of 0 yields an empty array without
	 * touching t.
	 */
	protected String[] readArguments(
			TransportModule t, int count) throws AuthenticationException, IOException {
		String[] args = new String[count];
		for (int i = 0; i < count; i++) {
			args[i] = t.getArgument();
		}
		return args;
	}
}
