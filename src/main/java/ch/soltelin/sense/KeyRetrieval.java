/*
 * Retrieves one or two Base64-encoded keys under the current session. It reads a validation result
 * before the keys and, depending on it, reads one or two more arguments, which processResponse
 * decodes.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

public class KeyRetrieval extends SessionServiceHandler {

	private String validationResult;
	private byte[] primaryKey;
	private byte[] secondaryKey;

	public KeyRetrieval(
			String sessionId, byte[] sessionKey) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
		super(sessionId, sessionKey);
	}

	@Override
	protected String operationName() {
		return "retrieveKey";
	}

	@Override
	protected String[] requestArguments() {
		return new String[0];
	}

	@Override
	protected int responseArgumentCount() {
		return 3;
	}

	@Override
	protected void processResponse(String[] response) throws SessionException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {
		if (response.length == 1) {
			this.primaryKey = Base64Util.decode(response[0]);
		} else if (response.length == 2) {
			this.primaryKey = Base64Util.decode(response[0]);
			this.secondaryKey = Base64Util.decode(response[1]);
		}
	}

	@Override
	protected String[] readArguments(TransportModule t, int count) throws AuthenticationException, IOException {
		// The count of 3 from responseArgumentCount is not used here. The first argument is kept
		// as validationResult and not passed on. "invalid" makes two key arguments follow; any
		// other value makes one follow. Example: "valid", K1 sets primaryKey from K1 and leaves
		// secondaryKey null, while "invalid", K1, K2 fills both.
		this.validationResult = super.readArguments(t, 1)[0];
		String[] args;
		if (!this.isInvalid()) {
			args = super.readArguments(t, 1);
		} else {
			args = super.readArguments(t, 2);
		}
		return args;
	}

	public boolean isInvalid() {
		// Case-sensitive; throws NullPointerException if readArguments has not run yet.
		return validationResult.equals("invalid");
	}

	public byte[] getPrimaryKey() {
		return this.primaryKey;
	}

	public byte[] getSecondaryKey() {
		return this.secondaryKey;
	}
}
