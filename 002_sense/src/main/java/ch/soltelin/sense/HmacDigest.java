package ch.soltelin.sense;

/**
 * HKDF (RFC 5869): Bouncy Castle's HKDFBytesGenerator.
 */
public class HmacDigest extends org.bouncycastle.crypto.generators.HKDFBytesGenerator implements KeyDerivationFunction {

    public HmacDigest(org.bouncycastle.crypto.Digest digest) {
        super(digest);
    }
}
