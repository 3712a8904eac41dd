/*
 * Wraps the request stream of a security-service call in an HMAC-signing stream and its response
 * stream in an HMAC-verifying one, both keyed with the same key.
 */
package ch.soltelin.sense;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import org.apache.commons.lang3.ArrayUtils;

/**
 * A key-exchange request of the security service, signed and verified with HMAC.
 */
public abstract class KeyExchangeServiceHandler extends SecurityServiceHandler {

	private final byte[] key;

	public KeyExchangeServiceHandler(String sessionId, byte[] key) throws IOException, InvalidKeyException {
		super(sessionId);
		// Keeps its own copy, so later changes to the caller's array don't alter the key.
		this.key = ArrayUtils.clone(key);
	}

	@Override
	protected OutputStream getRequestStream() throws IOException {
		try {
			return new HmacSigningOutputStream(super.getRequestStream(), key);
		} catch (InvalidKeyException e) {
			// A key that the MAC rejects is reported as an IOException.
			throw new IOException(e);
		}
	}

	@Override
	protected InputStream getResponseStream() throws IOException {
		try {
			return new HmacVerifyingInputStream(super.getResponseStream(), key);
		} catch (InvalidKeyException e) {
			throw new IOException(e);
		}
	}
}
