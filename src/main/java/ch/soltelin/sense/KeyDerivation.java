package ch.soltelin.sense;

import org.bouncycastle.crypto.DerivationFunction;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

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

        DerivationFunction hkdf256 = new HKDFBytesGenerator(new SHA256Digest());

        // HKDF with SHA-256 and no info parameter. The same key material and salt always give the
        // same 32 bytes.
        hkdf256.init(new HKDFParameters(keyMaterial, salt, null));
        hkdf256.generateBytes(generatedKey, 0 ,generatedKey.length);

        return generatedKey;
    }
}
