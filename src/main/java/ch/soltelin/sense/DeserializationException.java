package ch.soltelin.sense;

import org.apache.commons.lang3.SerializationException;

/**
 * Thrown when stored bytes can't be read back into an object.
 */
public class DeserializationException extends SerializationException {

    /**
     * Unchecked, because the commons-lang3 parent is a RuntimeException.
     */
    public DeserializationException(Throwable cause) {
        super(cause);
    }
}
