package ch.soltelin.sense;

/**
 * The exception thrown when some part of input data is invalid.
 */
public class InvalidDataException extends CryptoException {

    /**
     * Unchecked, because CryptoException extends RuntimeException.
     */
    public InvalidDataException(final String msg) {
        super(msg);
    }

}
