package ch.soltelin.sense;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

/**
 * A security-service request within a session, encrypted with AES-GCM under the key derived from
 * the session key.
 */
public abstract class SessionServiceHandler extends SecurityServiceHandler {

	private final byte[] key;

	public SessionServiceHandler(String sessionId, byte[] sessionKey)
			throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
		super(sessionId);
		// The stream key is derived from the session key with the single byte 1 as second input,
		// so traffic is never encrypted with the session key itself.
		this.key = KeyDerivation.deriveKey(sessionKey, new byte[]{1});
	}

	@Override
	protected OutputStream getRequestStream() throws IOException {
		try {
			return new EncryptedOutputStream(super.getRequestStream(), key);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
			// Key setup errors are wrapped so the override keeps the IOException-only signature.
			throw new IOException(e);
		}
	}

	@Override
	protected InputStream getResponseStream() throws IOException {
		try {
			return new EncryptedInputStream(super.getResponseStream(), key);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
			throw new IOException(e);
		}
	}
}
