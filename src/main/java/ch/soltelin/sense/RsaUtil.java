package ch.soltelin.sense;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA cipher utilities.
 *
 */
public class RsaUtil {

    /**
     * Parses X.509 encoded public keys.
     *
     * @return RSA formatted public key.
     * @see X509EncodedKeySpec
     */
    public static RSAPublicKey parsePublicKey(byte[] key) {
        // Both checked exceptions are rethrown as unchecked IllegalStateException.
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (InvalidKeySpecException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Raw RSA encryption (modular exponentiation with the public key), without any padding.
     *
     * @param data    Raw data.
     * @param rsa     Public key to use for encryption.
     * @return The raw RSA encrypted bytes.
     * @see #parsePublicKey(byte[])
     */
    public static byte[] rsaEncrypt(byte[] data, RSAPublicKey rsa) {
        // data is read as a signed big-endian number, so a first byte of 0x80 or above makes it
        // negative. The result length varies: for a 2048-bit modulus it is usually 256 bytes, 257
        // with a sign byte, or fewer when the high bytes are zero.
        return new BigInteger(data).modPow(rsa.getPublicExponent(), rsa.getModulus()).toByteArray();
    }
}
