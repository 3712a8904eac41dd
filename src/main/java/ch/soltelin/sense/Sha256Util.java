package ch.soltelin.sense;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 calculations.
 *
 */
public class Sha256Util {

    /**
     * Calculates the SHA-256 digest of the specified string.
     *
     * @return A string containing the hexadecimal representation of the SHA-256 hash.
     * @throws IllegalStateException If UTF8 is not supported by the current platform.
     */
    public static String sha256Hex(String data) {
        try {
            // Every Java platform supports UTF-8, so the catch should not be reached. A null
            // string throws NullPointerException here.
            return sha256Hex(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates a {@code SHA-256} hash with the supplied data.
     * <p>
     * Security Note: Does not overwrite the original source data.
     * </p>
     *
     * @return A string containing the hexadecimal representation of the SHA-256 hash.
     */
    public static String sha256Hex(byte[] data) {
        // Hashes to the raw digest first, then hex-encodes that digest.
        return HexUtils.encode(sha256Bytes(data));
    }

    /**
     * Raw-byte counterpart of sha256Hex(String); the result is always 32 bytes.
     */
    public static byte[] sha256Bytes(String data) {
        try {
            return sha256Bytes(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates a {@code SHA-256} hash with the supplied data.
     * <p>
     * Security Note: Does not overwrite the original source data.
     * </p>
     *
     * @return The raw bytes of the SHA-256 hash computed for the provided data.
     */
    public static byte[] sha256Bytes(byte[] data) {
        try {
            // A fresh digest per call keeps calls independent, since MessageDigest holds state
            // between update and digest.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("SHA-256 not supported", e);
        }
    }
}
