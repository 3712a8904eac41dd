package ch.soltelin.sense;

/**
 * Interface for hash functions that expose their internal block size.
 */
public interface ExtendedDigest extends Digest {

    /**
     * Return the size of block
     *
     * @return size of the internal block, in bytes.
     */
    int getByteLength();
}
