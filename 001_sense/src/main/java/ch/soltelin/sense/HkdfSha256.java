package ch.soltelin.sense;

/**
 * Derives keys from a shared secret and a salt using HKDF with SHA-256.
 */
public class HkdfSha256 {
	/**
	 * Prepare an HKDF SHA256, prime it with the shared secret and salt,
	 * then deliver a 256 bit key
	 * 
	 * @param sharedSecret
	 * @param salt
	 * @return a 256 bit key
	 */
	public static byte[] deriveKey(byte[] sharedSecret,
			byte[] salt) {

		byte[] a32 = new byte[32];
		DerivationFunction hkdf = new HkdfBytesGenerator(new Sha256Digest());

		hkdf.a(new HkdfParameters(sharedSecret, salt));
		hkdf.a(a32, 0, a32.length);
		return a32;
	}

}
