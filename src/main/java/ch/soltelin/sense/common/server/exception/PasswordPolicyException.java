package ch.soltelin.sense.common.server.exception;

/**
 * Indicates, that the new password does not satisfy the password policy.
 */
public class PasswordPolicyException extends AuthenticationException {

    public PasswordPolicyException(String message) {
        super(message);
    }
}
