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

/**
 * Opens and decrypts the connection's response stream on first use.
 */
@Deprecated
public class LazyDecryptingInputStream extends InputStream {
	private final Logger logger = LoggerFactory.getLogger( LazyDecryptingInputStream.class );
	private final URLConnection connection;
	private InputStream decodedStream;
	private OutputCloser openListener;
	private final byte[] key;
	private final SenseSession session;

	/**
	 * 
	 * @param connection
	 * @param session
	 * @param outputCloser Can be null
	 */
	@Deprecated
	public LazyDecryptingInputStream(URLConnection connection,
			SenseSessionImpl session, OutputCloser outputCloser) {
		this(connection, session);
		this.openListener = outputCloser;
	}

	@Deprecated
	public LazyDecryptingInputStream(URLConnection connection,
			SenseSessionImpl session) {
		this.connection = connection;
		this.key = Arrays.copyOf(session.getSessionKey(), session.getSessionKey().length);
		this.session = session;
	}

	@Override
	@Deprecated
	public int read() throws IOException {
		return getDecodedStream().read();
	}

	@Override
	@Deprecated
	public int read(byte[] b) throws IOException {
		return getDecodedStream().read(b);
	}

	@Override
	@Deprecated
	public int read(byte[] b, int off, int len) throws IOException {
		return getDecodedStream().read(b, off, len);
	}

	@Override
	@Deprecated
	public long skip(long n) throws IOException {
		return getDecodedStream().skip(n);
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
			logger.warn( "Tried to mark stream, but could not get connection stream", e );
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
			logger.warn( "Tried to query connection stream for markSupported", e );
			return false;
		}
	}

	private synchronized InputStream getDecodedStream() throws IOException {
		if (decodedStream == null) {
			if (openListener != null) {
				openListener.closeQuietly();
			}
			try {
				RawInputStream raw = new RawInputStream( connection.getInputStream() );
				final byte[] finalSessionKey;

				finalSessionKey = HkdfSha256.deriveKey(key, new byte[]{1});
				DecryptingInputStream decoded = new DecryptingInputStream(raw);
				AesCipherInputStream aesReader = new AesCipherInputStream(
						decoded, finalSessionKey);
				decodedStream = new SafeInputStream(aesReader);
			} catch (InvalidKeyException ex) {
				throw new IOException(ex);
			} catch (InvalidAlgorithmParameterException ex) {
				throw new IOException(ex);
			} catch (IOException ioEx) {
				if (ioEx.getCause() != null
						&& (ioEx.getCause() instanceof SessionException
								|| ioEx.getCause() instanceof AccessDeniedException)) {
					session.close();
				}
				throw ioEx;
			}
		}
		return decodedStream;
	}

}
