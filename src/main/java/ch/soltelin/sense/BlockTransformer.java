package ch.soltelin.sense;

/**
 * Takes a block of input bytes and transforms it in one go into output bytes.
 */
public interface BlockTransformer {

    /**
     * TransformParameters declares no methods, so each implementation decides which parameter
     * objects it accepts.
     */
    void init(final TransformParameters params);

    /**
     * Transform a block of input bytes into a block of output bytes.
     *
     * @param in    input buffer
     * @param inOff offset into input buffer
     * @param len   length of bytes for transformation
     * @return length of produced data
     * @throws InvalidDataException if the input block contains invalid data
     */
    int process(final byte[] in, final int inOff, final int len) throws InvalidDataException, IllegalArgumentException;

}
