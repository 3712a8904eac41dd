/*
 * Encrypts and decrypts byte arrays with AES in CFB mode, using a 32-byte key and a 16-byte IV
 * through the cipher specs defined here. A GCM spec with the same sizes is exposed for other
 * callers.
 */
package ch.soltelin.sense;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class AesCipherUtil {

	public static final CipherSpec gcmCipher = new CipherSpec(
			"AES",
			"AES/GCM/NoPadding", "BC",
			256 / 8, 128 / 8);

	public static final CipherSpec cfbCipher = new CipherSpec(
			"AES",
			"AES/CFB/NoPadding", "BC",
			256 / 8, 128 / 8);

	/**
	 * Passing a null or empty iv makes CipherSpec pick a random IV; only the ciphertext is
	 * returned.
	 */
	public static byte[] encrypt(
			byte[] input, byte[] passwordKey, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
		Cipher cipher = cfbCipher.newEncryptCipherWithIv(passwordKey, iv);
		return doCipher(cipher, input);
	}

	public static byte[] decrypt(
			byte[] input, byte[] passwordKey, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
		Cipher cipher = cfbCipher.newDecryptCipher(passwordKey, iv);
		return doCipher(cipher, input);
	}

	/**
	 * Block-size and padding failures from doFinal are rethrown as
	 * InvalidAlgorithmParameterException, so callers handle a single checked type.
	 */
	private static byte[] doCipher(
			Cipher cipher, byte[] input) throws InvalidAlgorithmParameterException {
		try {
			return cipher.doFinal(input);
		} catch (IllegalBlockSizeException e) {
			throw new InvalidAlgorithmParameterException(e);
		} catch (BadPaddingException e) {
			throw new InvalidAlgorithmParameterException(e);
		}
	}
}
