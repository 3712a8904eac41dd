package ch.soltelin.sense;

/**
 * Interface for cipher as basic operations.
 */
public interface Cipher {

    /**
     * Initialize the cipher.
     *
     * @param params the necessary parameters
     * @throws IllegalArgumentException if the params argument is in appropriate for
     *                                  the algorithm.
     */
    void init(final CipherParameters params) throws IllegalArgumentException;

    /**
     * Return the maximum size for an output buffer.
     *
     * @return the maximum size of the output buffer required.
     */
    int getOutputSize();

    /**
     * Process the given bytes.
     */
    void processBytes(final byte[] in, final int inOff, final int len)
            throws InvalidDataException, IllegalStateException;

    /**
     * Process the last block in the buffer.
     *
     * @return the number of bytes processed and produced.
     * @throws InvalidDataException  if the input data is invalid.
     * @throws IllegalStateException if the cipher is not in a state to finish.
     */
    int processFinal(final byte[] out, final int outOff) throws InvalidDataException, IllegalStateException;

}
