package ch.soltelin.sense;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

/**
 * Request to authenticate a SENSE user on the system, with a new password.
 *
 */
public class AuthenticateUserWithNewPasswordRequest extends AuthenticateUserRequest {

    private final char[] newPassword;

    /**
     * Authenticate a user and set a new password.
     *
     * @param sessionKey  The session key.
     * @param iv          The IV for the exchange.
     * @param password    The password for the user account.
     * @param newPassword The new password for the user account.
     * @param username    The user name of the account to authenticate against.
     */
    public AuthenticateUserWithNewPasswordRequest(String sessionKey, byte[] iv, char[] password, char[] newPassword, String username) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
        super(sessionKey, iv, password, username);
        this.newPassword = newPassword;
    }

    @Override
    protected String commandName() {
        // Only the command and arguments change. Reply handling is inherited, so the resolved
        // username still comes from index 1.
        return "authenticateUserWithNewPassword";
    }

    @Override
    protected String[] arguments() {
        // Relies on the parent returning [password, username]. The new password is inserted
        // between them, e.g. {"old", "new", "alice"}.
        String[] originalArguments = super.arguments();
        // password, new password, username
        return new String[]{originalArguments[0], String.valueOf(this.newPassword), originalArguments[1]};
    }
}
