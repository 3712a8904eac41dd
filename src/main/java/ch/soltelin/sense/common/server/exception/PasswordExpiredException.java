package ch.soltelin.sense.common.server.exception;

/**
 * Indicates, that the password has expired.
 */
public class PasswordExpiredException extends AuthenticationException {

    public PasswordExpiredException(String message) {
        super(message);
    }
}
