/*
 * Hash function contract: feed bytes with update, read the result with doFinal, then reset.
 */
package ch.soltelin.sense;

/**
 * Interface for hash functions.
 */
public interface Digest {

    String getAlgorithmName();

    int getDigestSize();

    void update(byte[] in, int inOff, int len);

    int doFinal(byte[] out, int outOff);

    void reset();
}
