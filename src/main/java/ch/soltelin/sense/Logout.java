/*
 * Ends a session on the server through the logout operation, relying on inherited behavior for
 * request arguments, response count and response handling.
 */
package ch.soltelin.sense;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

public class Logout extends SessionServiceHandler {

	public Logout(
			String sessionId, byte[] sharedKey) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
		super(sessionId, sharedKey);
	}

	@Override
	protected String operationName() {
		return "logout";
	}
}
