/*
 * Thrown for input that is invalid because it ends too early.
 */
package ch.soltelin.sense;

/**
 * Specialized {@link InvalidDataException} exception.
 */
public class TruncatedDataException extends InvalidDataException {

    public TruncatedDataException(final String msg) {
        super(msg);
    }

}
