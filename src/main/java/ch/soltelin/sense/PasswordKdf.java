package ch.soltelin.sense;

import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Password-based key derivation function implementations.
 *
 */
public class PasswordKdf {

    /**
     * Derives a 256-bit key from the given password and salt with PBKDF2.
     *
     * @param password      The password.
     * @param salt          The salt.
     * @param iterations    The iteration count.
     */
    public static byte[] pbkdf2(char[] password, byte[] salt, int iterations) {
        PasswordKeyGenerator generator = new Pbkdf2Generator();
        generator.setParameters(PasswordKeyGenerator.toPasswordBytes(password), salt, iterations);
        // 256 bits gives a 32-byte key. The same password, salt and iterations always give the
        // same key.
        return ((KeyParameter) generator.deriveParameters(256)).getKey();
    }
}
