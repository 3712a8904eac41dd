/*
 * Checked exception for internal server failures; both constructors require a message, so no
 * instance can be built without one.
 */
package ch.soltelin.sense.common.server.exception;

/**
 * An internal exception on the server.
 */
public class ServerException extends Exception {

    public static final byte SERVER_EXCEPTION_CODE = 0x1;

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServerException(String message) {
        super(message);
    }
}
