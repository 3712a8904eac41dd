/*
 * Asks the server for an acknowledgement under the current session, sending no arguments and
 * keeping the single string it returns.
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

public class KeyAckRetrieval extends SessionServiceHandler {

	private String validationResult;

	public KeyAckRetrieval(
			String sessionId, byte[] sessionKey) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
		super(sessionId, sessionKey);
	}

	@Override
	protected String operationName() {
		return "retrieveKeyAck";
	}

	@Override
	protected String[] requestArguments() {
		// An empty array, unlike the null default, still runs the argument writer, with nothing to
		// write.
		return new String[0];
	}

	@Override
	protected int responseArgumentCount() {
		return 1;
	}

	@Override
	protected void processResponse(String[] response) throws SessionException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {
		this.validationResult = response[0];
	}

	/**
	 * True only for the exact, case-sensitive answer "valid". Before a response has been
	 * processed, validationResult is null and this throws NullPointerException.
	 */
	public boolean isValid() {
		return validationResult.equals("valid");
	}
}
