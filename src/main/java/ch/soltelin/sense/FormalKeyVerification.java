/*
 * Sends a password to the server for verification and maps the numeric status in its single
 * response argument to success or to a specific exception.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

public class FormalKeyVerification extends SessionServiceHandler {

	private final char[] password;

	public FormalKeyVerification(
			String sessionId, byte[] sharedKey, char[] password) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
		super(sessionId, sharedKey);
		this.password = password;
	}

	@Override
	protected String operationName() {
		return "verifyAuthenticationFormalKey";
	}

	@Override
	protected String[] requestArguments() {
		// String.valueOf on a char[] builds a string from its characters, not from the array's
		// identity.
		return new String[]{String.valueOf(password)};
	}

	@Override
	protected int responseArgumentCount() {
		return 1;
	}

	@Override
	protected void processResponse(String[] response) throws SessionException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {
		// Status is stored before the switch, so getStatus can read it even when the switch
		// throws. A non-numeric answer throws NumberFormatException here instead.
		status = Integer.valueOf(response[0]);
		switch (status) {
			// Only 0 and 14 succeed. Codes 1, 2, 3, 13, 15 and 16 map to the exceptions below, and
			// any other code, such as 5, maps to AccessDeniedException with NO_REASON.
			case 0: {
				break;
			}
			case 1: {
				throw new AuthenticationException("Wrong credential");
			}
			case 2: {
				throw new AccountLockedException("Account locked");
			}
			case 3: {
				throw new AccessDeniedException("Device locked", AccessDeniedReason.UNTRUSTED_DEVICE);
			}
			case 13: {
				throw new AccountLockedException("Max tries reached");
			}
			case 15: {
				throw new AccessDeniedException("Unknown device", AccessDeniedReason.UNTRUSTED_DEVICE);
			}
			case 16: {
				throw new AccessDeniedException("Device not linked", AccessDeniedReason.UNTRUSTED_DEVICE);
			}
			case 14: {
				break;
			}
			default: {
				throw new AccessDeniedException(AccessDeniedReason.NO_REASON);
			}
		}
	}

	/**
	 * Holds 1 until a response has been processed.
	 */
	private int status = 1;

	public int getStatus() {
		return status;
	}
}
