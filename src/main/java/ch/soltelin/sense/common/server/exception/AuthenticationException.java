/*
 * Checked exception for failed user authentication; like its siblings it only passes a message and
 * cause on to Exception.
 */
package ch.soltelin.sense.common.server.exception;

/**
 * Indicates, that the user authentication was not successful.
 */
public class AuthenticationException extends Exception {

    /**
     * Unique among this package's exception codes 0x1 to 0x5.
     */
    public static final byte AUTHENTICATION_EXCEPTION_CODE = 0x3;

    public AuthenticationException() {
        super();    }

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
