/*
 * Reads an AuthenticationRequest element and takes the expected MAC from its Base64 hmac
 * attribute. It Base64-decodes the element content while running it through a Mac keyed with the
 * session key. The first read-type call builds the decoded content and finishes the MAC. That call
 * and every later one compare the two MACs and throw instead of returning data when they differ,
 * so no content is handed out unverified.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.server.exception.AuthenticationException;
import org.apache.commons.codec.binary.Base64InputStream;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Mac;

/**
 * Reads an AuthenticationRequest and checks its HMAC before handing out its content.
 */
public class HmacVerifyingInputStream extends FilterInputStream {
	private final Mac mac;
	private final byte[] expectedHmac;
	private byte[] computedHmac;
	private final Base64InputStream source;
	private InputStream decryptedStream;

	public HmacVerifyingInputStream(final InputStream in, byte[] sessionKey) throws IOException,
			InvalidKeyException {
		super(in);
		ElementInputStream reader = new ElementInputStream(in,
				"AuthenticationRequest");
		this.mac = HmacFactory.createHmac(sessionKey);
		final String hmacBase64 = reader.getAttribute("hmac");
		this.expectedHmac = Base64Util.decode(hmacBase64);
		// A null result from decoding the attribute is reported as a broken stream rather than as
		// a MAC mismatch.
		if (expectedHmac == null) {
			throw new EOFException("Invalid InputStream");
		}
		source = new Base64InputStream(reader);
	}

	@Override
	public int read() throws IOException {
		return getDecryptedStream().read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return getDecryptedStream().read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return getDecryptedStream().read(b, off, len);
	}

	@Override
	public int available() throws IOException {
		return getDecryptedStream().available();
	}

	private synchronized InputStream getDecryptedStream() throws IOException {
		if (computedHmac == null) {
			MacInputStream macReader = new MacInputStream(source, mac);
			decryptedStream = GrowableByteBuffer.wrap(macReader);
			// doFinal runs right after wrap, so the MAC covers what wrap pulled through macReader;
			// a non-null computedHmac marks the content as already built.
			computedHmac = macReader.getMac().doFinal();
		}
		if (!Arrays.equals(expectedHmac, computedHmac)) {
			throw new IOException(new AuthenticationException("HMAC verification failed. " +
					"Expected HMAC is \"" + Base64Util.encode(expectedHmac) +
					"\" but computed HMAC is \"" +
					Base64Util.encode(computedHmac) + "\"."));
		}
		return decryptedStream;
	}
}
