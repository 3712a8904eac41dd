package ch.soltelin.sense;

import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input stream that lazily opens the connection response and decrypts it
 * with a key derived from the session key. Closes the session when the
 * server reports that it has expired.
 */
@Deprecated
public class LazyDecryptingInputStream extends InputStream {
	/**
	 * The logger.
	 */
	private final Logger logger = LoggerFactory.getLogger(LazyDecryptingInputStream.class);

	/** The connection. */
	private final URLConnection connection;
	
	/** The key. */
	private final byte[] key;
	
	/** The session. */
	private final SenseSession senseSession;
	
	/** The decoded stream. */
	private InputStream decodedStream;
	
	/** The preparer. */
	private Preparable preparer;
	
	/**
	 * Instantiates a new lazy decrypting input stream.
	 *
	 * @param connection the connection
	 * @param session the session
	 * @param preparer the preparer
	 */
	@Deprecated
	public LazyDecryptingInputStream(URLConnection connection,
			SessionManager session, Preparable preparer) {
		this(connection, session);
		this.preparer = preparer;
	}
	
	/**
	 * Instantiates a new lazy decrypting input stream.
	 *
	 * @param connection the connection
	 * @param session the session
	 */
	@Deprecated
	public LazyDecryptingInputStream(URLConnection connection, SessionManager session) {
		this.connection = connection;
		// The session key is copied now, so later changes to the session's key array do not affect
		// this stream.
		this.key = Arrays.copyOf(session.getSessionKey(), session.getSessionKey().length);
		this.senseSession = session;
	}

	/**
	 * Instantiates a new lazy decrypting input stream for a SenseSessionImpl session.
	 *
	 * @param connection the connection
	 * @param session the session
	 * @param outputCloser closes the request before the response is read; can be null
	 */
	@Deprecated
	public LazyDecryptingInputStream(URLConnection connection,
			SenseSessionImpl session, final OutputCloser outputCloser) {
		this(connection, session);
		if (outputCloser != null) {
			this.preparer = new Preparable() {
				@Override
				public void prepare() {
					outputCloser.closeQuietly();
				}
			};
		}
	}

	@Deprecated
	public LazyDecryptingInputStream(URLConnection connection, SenseSessionImpl session) {
		this.connection = connection;
		this.key = Arrays.copyOf(session.getSessionKey(), session.getSessionKey().length);
		this.senseSession = session;
	}

	@Override
	@Deprecated
	public int read() throws IOException {
		return getDecodedStream().read();
	}

	@Override
	@Deprecated
	public int read(byte[] buffer) throws IOException {
		return getDecodedStream().read(buffer);
	}

	@Override
	@Deprecated
	public int read(byte[] buffer, int offset, int count) throws IOException {
		return getDecodedStream().read(buffer, offset, count);
	}

	@Override
	@Deprecated
	public long skip(long byteCount) throws IOException {
		return getDecodedStream().skip(byteCount);
	}

	@Override
	@Deprecated
	public int available() throws IOException {
		return getDecodedStream().available();
	}
	
	@Override
	@Deprecated
	public void close() throws IOException {
		getDecodedStream().close();
	}
	
	@Override
	@Deprecated
	public synchronized void mark(int readlimit) {
		try {
			getDecodedStream().mark(readlimit);
		} catch (IOException e) {
			logger.warn("Tried to mark stream, but could not get connection stream", e);
		}
	}

	@Override
	@Deprecated
	public synchronized void reset() throws IOException {
		getDecodedStream().reset();
	}

	@Override
	@Deprecated
	public boolean markSupported() {
		try {
			return getDecodedStream().markSupported();
		} catch (IOException e) {
			logger.warn("Tried to query connection stream for markSupported", e);
		}
		return false;
	}
	
	/**
	 * Gets the decoded stream.
	 *
	 * @return the decoded stream
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private synchronized InputStream getDecodedStream() throws IOException {
		// The response is opened on first use by any method, including close, mark and
		// markSupported. After the first success the same decoded stream is reused.
		if (decodedStream == null) {
			if (preparer != null) {
				// Lets the request side finish before the response is requested.
				preparer.prepare();
			}
			try {				
				ResponseStatusInputStream responseStatusInputStream = new ResponseStatusInputStream(
						connection.getInputStream());
				// The response key is derived from the session key with the single byte 1, so each
				// side gets a key distinct from the raw session key.
				byte[] clientSessionKey = KeyDerivation.deriveKey(key, new byte[]{1});
				decodedStream = new TransportInputStream(
						new EncryptedInputStream(
								new SenseRequestInputStream(
										responseStatusInputStream),
										clientSessionKey));
				
			} catch (InvalidKeyException e) {
				throw new IOException(e);
			} catch (InvalidAlgorithmParameterException e) {
				throw new IOException(e);
			} catch (IOException e) {
				// An expired session or denied access reported by the server also closes the local
				// session, so later openConnection calls fail at once. The error is still
				// rethrown.
				if (e.getCause() != null
						&& (e.getCause() instanceof SessionException
								|| e.getCause() instanceof AccessDeniedException)) {
					logger.debug("Server-side session has expired. Closing Sense session");
					senseSession.close();
				}
				throw e;
			}
		}
		return decodedStream;
	}
}
