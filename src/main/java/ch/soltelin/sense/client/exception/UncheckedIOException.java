package ch.soltelin.sense.client.exception;

import java.io.IOException;

/**
 * Unchecked version of the IOException
 */
public class UncheckedIOException extends RuntimeException {
    /**
     * Wraps the IOException as its cause, so callers can still recover it with getCause().
     */
    public UncheckedIOException(IOException e) {
        super(e);
    }
}
