package ch.soltelin.sense;

import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

/**
 * Request to authenticate a SENSE user on the system.
 *
 */
public class AuthenticateUserRequest extends AuthenticationTransport {

    private final char[] password;
    private final String username;

    private String resolvedUsername = null;

    /**
     * Authenticate a user against this system.
     *
     * @param sessionKey The session key.
     * @param iv          The IV for the exchange.
     * @param password    The password for the user account.
     * @param username    The user name of the account to authenticate against.
     */
    public AuthenticateUserRequest(String sessionKey, byte[] iv, char[] password, String username) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
        super(sessionKey, iv);
        this.password = password;
        this.username = username;
    }

    @Override
    protected String commandName() {
        return "authenticateUser";
    }

    @Override
    protected String[] arguments() {
        // Order is password, then username. The subclass reads these by index 0 and 1, so changing
        // the order changes its arguments too.
        return new String[]{String.valueOf(this.password), this.username};
    }

    @Override
    protected int responseCount() {
        // Handling reads index 1, so the reply must carry at least two values.
        return 2;
    }

    @Override
    protected void handleResponse(String[] response) throws SessionException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {
        // The parent checks the reply first. If it throws, the resolved username is never assigned
        // and stays null.
        super.handleResponse(response);
        this.resolvedUsername = response[1];
    }

    /**
     * @return The resolved username.
     */
    public String getResolvedUsername() {
        // Null until a reply has been handled without an exception.
        return this.resolvedUsername;
    }

}
