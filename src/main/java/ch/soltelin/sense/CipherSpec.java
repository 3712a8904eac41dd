/*
 * Describes a symmetric cipher setup (algorithm, transformation, provider name, and key and IV
 * sizes in bytes) and builds initialized Cipher instances from it. All three factory methods go
 * through createCipher. It checks the key length, looks up the transformation at the named
 * provider and, when encrypting without an IV, draws a random one.
 */
package ch.soltelin.sense;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.apache.commons.lang3.ArrayUtils;

public class CipherSpec {

	private String transformation;
	private String provider;
	private String algorithm;
	private int keySize;
	private int ivSize;

	public CipherSpec(
			String algorithm, String transformation, String provider, int keySize, int ivSize) {
		this.algorithm = algorithm;
		this.transformation = transformation;
		this.provider = provider;
		this.keySize = keySize;
		this.ivSize = ivSize;
	}

	public Cipher newEncryptCipher(
			byte[] parameter) throws InvalidKeyException, InvalidAlgorithmParameterException {
		return createCipher(Cipher.ENCRYPT_MODE, parameter, null);
	}

	Cipher newEncryptCipherWithIv(
			byte[] parameter, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
		return createCipher(Cipher.ENCRYPT_MODE, parameter, iv);
	}

	public Cipher newDecryptCipher(
			byte[] parameter, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
		return createCipher(Cipher.DECRYPT_MODE, parameter, iv);
	}

	private Cipher createCipher(
			int mode, byte[] parameter, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
		// The key must be exactly keySize bytes. Example: with keySize 32, a 16-byte key fails
		// with "Expected 32 byte(s), actual 16 byte(s)."; a null key reports "<null key>".
		if (parameter == null || parameter.length != this.keySize) {
			throw new InvalidKeyException("Invalid key length. " +
					"Expected " + keySize + " byte(s), actual " + ((parameter != null) ? parameter.length : "<null key>") + " byte(s).");
		}
		Cipher cipher;
		try {
			cipher = Cipher.getInstance(transformation, provider);
		} catch (NoSuchAlgorithmException e) {
			// These lookups depend only on the spec's fixed strings, not on the caller's key, so
			// their failures are rethrown unchecked as IllegalStateException.
			throw new IllegalStateException(e);
		} catch (NoSuchProviderException e) {
			throw new IllegalStateException(e);
		} catch (NoSuchPaddingException e) {
			throw new IllegalStateException(e);
		}
		// a random IV is generated when encrypting without one
		if (mode == Cipher.ENCRYPT_MODE && ArrayUtils.isEmpty(iv)) {
			// The fresh IV has ivSize bytes and is available afterwards only through the returned
			// Cipher.
			iv = new byte[this.ivSize];
			new SecureRandom().nextBytes(iv);
		}
		cipher.init(mode, new SecretKeySpec(parameter, algorithm), new IvParameterSpec(iv));
		return cipher;
	}
}
