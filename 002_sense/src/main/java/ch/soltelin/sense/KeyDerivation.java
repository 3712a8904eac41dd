package ch.soltelin.sense;

/**
 * Key Derivation Function implementations.
 *
 */
public class KeyDerivation {

    /**
     * Derives a 32-byte key from the given key material and salt.
     */
    public static byte[] deriveKey(byte[] keyMaterial, byte[] salt) {
        byte[] generatedKey = new byte[32];

        KeyDerivationFunction hkdf256 = new HmacDigest(new Sha256Digest());

        hkdf256.init(new HkdfParameters(keyMaterial, salt));
        hkdf256.generateBytes(generatedKey, 0 ,generatedKey.length);

        return generatedKey;
    }
}
