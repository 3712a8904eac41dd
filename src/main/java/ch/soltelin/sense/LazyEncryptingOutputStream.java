/*
 * Defers opening the connection's request stream until the first write, flush or close. It then
 * builds a chain in which written bytes pass through a transport layer given sender, service and
 * extra headers, then encryption with a key derived from the session key, then request framing
 * given the session user name. Failures whose cause is a session or access-denied error close the
 * session. closeQuietly lets a response reader close this stream without handling errors.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.SessionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Opens and encrypts the connection's request stream on first use.
 */
@Deprecated
public class LazyEncryptingOutputStream extends OutputStream implements OutputCloser {
	private final Logger logger = LoggerFactory.getLogger( LazyEncryptingOutputStream.class );
	private final URLConnection connection;
	private OutputStream encodedStream;
	private final byte[] key;
	private final String sessionId;
	private final String senderName;
	private final String serviceName;
	private final Map<String, String> extraHeaders;
	private final SenseSession session;

	@Deprecated
	public LazyEncryptingOutputStream( URLConnection connection, String senderName, String serviceName,
			SenseSessionImpl session, Map<String, String> extraHeaders ) {
		this.connection = connection;
		this.senderName = senderName;
		this.serviceName = serviceName;
		this.sessionId = session.getUsername();
		// Copied so later changes to the session's key array do not alter the key used here.
		this.key = Arrays.copyOf(session.getSessionKey(), session.getSessionKey().length);
		this.session = session;

		// A null map becomes an immutable empty map, so the transport layer always gets a map.
		if( extraHeaders == null ) {
			this.extraHeaders = Collections.emptyMap();
		} else {
			this.extraHeaders = extraHeaders;
		}
	}

	@Deprecated
	@Override
	public void write(int b) throws IOException {
		getEncodedStream().write(b);
	}

	@Deprecated
	@Override
	public void write(byte[] b) throws IOException {
		getEncodedStream().write(b);
	}

	@Deprecated
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		getEncodedStream().write(b, off, len);
	}

	@Override
	@Deprecated
	public void flush() throws IOException {
		getEncodedStream().flush();
	}

	@Override
	@Deprecated
	public void close() throws IOException {
		// Even close goes through getEncodedStream, so closing a stream that was never written
		// still opens the connection's request stream.
		getEncodedStream().close();
	}

	private synchronized OutputStream getEncodedStream() throws IOException {
		if (encodedStream == null) {
			// encodedStream is set only after the whole chain is built, so if any step throws it
			// stays null and the next call tries again.
			try {
				byte[] finalSessionKey = KeyDerivation.deriveKey( key, new byte[]{ (byte) 0x01 } );
				final SenseRequestOutputStream rawStream = new SenseRequestOutputStream(
						connection.getOutputStream(), sessionId, false );
				final EncryptedOutputStream aesWriter = new EncryptedOutputStream(
						rawStream, finalSessionKey );
				encodedStream = new TransportOutputStream(aesWriter, senderName,
						serviceName, extraHeaders);
			} catch( InvalidKeyException ex ) {
				throw new IOException( ex );
			} catch( InvalidAlgorithmParameterException ex ) {
				throw new IOException( ex );
			} catch (IOException ioEx) {
				if (ioEx.getCause() != null
						&& (ioEx.getCause() instanceof SessionException
								|| ioEx.getCause() instanceof AccessDeniedException)) {
					session.close();
				}
				throw ioEx;
			}
		}
		return encodedStream;
	}

	@Override
	@Deprecated
	public void closeQuietly() {
		try {
			close();
		} catch (IOException e) {
			// be quiet!
		}
	}
}
