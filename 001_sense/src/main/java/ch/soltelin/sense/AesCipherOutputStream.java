package ch.soltelin.sense;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

/**
 * The AES-GCM EncryptedRequest writer under its 001 name.
 */
public class AesCipherOutputStream extends EncryptedOutputStream {

	public AesCipherOutputStream(OutputStream out, byte[] key) throws InvalidKeyException, IOException, InvalidAlgorithmParameterException {
		super(out, key);
	}
}
