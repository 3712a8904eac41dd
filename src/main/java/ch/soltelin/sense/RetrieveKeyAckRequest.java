/*
 * Server request that sends the retrieveKeyAck command with no arguments, expects one response
 * line and keeps it as a status string that isValid compares with "valid".
 */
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
 * Request acknowledging key retrieval.
 *
 */
public class RetrieveKeyAckRequest extends ServerRequest {

    private String status;

    public RetrieveKeyAckRequest(String sessionKey, byte[] iv) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
        super(sessionKey, iv);
    }

    @Override
    protected String commandName() {
        return "retrieveKeyAck";
    }

    @Override
    protected String[] arguments() {
        return new String[0];
    }

    @Override
    protected int responseCount() {
        return 1;
    }

    @Override
    protected void handleResponse(String[] response) throws SessionException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {
        // The base class handleResponse is not called here; the single line is stored as is.
        this.status = response[0];
    }

    /**
     * @return True if the server reported the status "valid".
     */
    public boolean isValid() {
        // status stays null until a response is handled, so this must be called only after the
        // exchange.
        return status.equals("valid");
    }

}
