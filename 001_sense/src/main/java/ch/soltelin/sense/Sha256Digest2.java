package ch.soltelin.sense;

/**
 * SHA-256 under its other 001 name.
 */
public class Sha256Digest2 extends Sha256Util {

    public static byte[] digest(byte[] data) {
        return sha256(data);
    }
}
