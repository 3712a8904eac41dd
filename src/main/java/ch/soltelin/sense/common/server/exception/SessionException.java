package ch.soltelin.sense.common.server.exception;

/**
 * Indicates, that there is a problem with the session.
 * e.g. it is closed
 */
public class SessionException extends Exception {

    /**
     * Code 0x2. The no-argument constructor leaves both the message and the cause null.
     */
    public static final byte SESSION_EXCEPTION_CODE = 0x2;

    public SessionException() {    }

    public SessionException(String message) {
        super(message);
    }

    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
