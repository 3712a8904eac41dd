package ch.soltelin.sense;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates HMAC instances for the provided key, using the SHA-256 digest.
 *
 */
public class HmacFactory {

    /**
     * Create an HMAC using the specified key with an {@code HmacSHA256} implementation.
     *
     * @param key The raw key bytes that will be used to generate the HMAC.
     * @return A Message Authentication Code instance that can be used to sign content.
     * @throws InvalidKeyException If the key is not accepted by the MAC implementation.
     */
    public static Mac createHmac(byte[] key) throws InvalidKeyException {
        Mac hmac;
        try {
            // Every Java platform must provide HmacSHA256, so this failure is not expected and is
            // rethrown unchecked.
            hmac = Mac.getInstance("HmacSHA256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // An InvalidKeyException from init goes to the caller, and no Mac is returned.
        hmac.init(toAesKey(key));
        return hmac;
    }

    /**
     * Converts the byte representation specified into a key that can be used for message authentication ({@link Mac}).
     *
     * @param key An input key, not null and not empty.
     * @return The key to be used with any {@code HmacSHA256} implementation.
     */
    private static Key toAesKey(byte[] key) {
        // The raw bytes become the HMAC key. A null or empty array makes SecretKeySpec throw
        // IllegalArgumentException.
        return new SecretKeySpec(key, "AES");
    }
}
