package ch.soltelin.sense;

/**
 * SHA-256: Bouncy Castle's SHA256Digest.
 */
public class Sha256Digest extends org.bouncycastle.crypto.digests.SHA256Digest {
}
