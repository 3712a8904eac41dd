package ch.soltelin.sense.common.server.exception;

/**
 * Indicates, that the password must be changed before the user can log in.
 */
public class PasswordChangeRequiredException extends AuthenticationException {

    public PasswordChangeRequiredException(String message) {
        super(message);
    }
}
