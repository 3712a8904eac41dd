/*
 * Asks the server to establish a shared key while computing the same key locally. The key is never
 * sent, and the server's two booleans decide whether the local copy may be handed out.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

public class SharedKeyEstablishment extends SessionServiceHandler {

	private byte[] sharedKey = null;
	/**
	 * With these defaults, getSharedKey throws and getKeyUpdateRequired reports true until a
	 * response arrives.
	 */
	private boolean updateSucceeded = false;
	private boolean keyUpdateRequired = true;

	public SharedKeyEstablishment(
			String sessionId, byte[] password, String clientId, String serviceId) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
		super(sessionId, password);
		// The salt is the SHA-256 of clientId and serviceId joined with no separator; password
		// also serves as the session key passed to the superclass.
		this.sharedKey = KeyDerivation.deriveKey(password, Sha256Util.sha256Bytes(clientId + serviceId));
	}

	@Override
	protected String operationName() {
		return "sharedKeyEstablishment";
	}

	@Override
	protected String[] requestArguments() {
		return new String[0]; // no arguments
	}

	@Override
	protected int responseArgumentCount() {
		return 2; // boolean, boolean
	}

	@Override
	protected void processResponse(String[] args) throws SessionException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {
		// The first value says whether the update succeeded and the second whether a further key
		// update is required; anything other than "true" in any case reads as false.
		this.updateSucceeded = Boolean.valueOf(args[0]);
		this.keyUpdateRequired = Boolean.valueOf(args[1]);
	}

	public byte[] getSharedKey() throws ServerException {
		if (updateSucceeded) {
			return ArrayUtils.clone(sharedKey);
		} else {
			throw new ServerException("Shared key update failed server-side");
		}
	}

	public boolean getKeyUpdateRequired() {
		return keyUpdateRequired;
	}
}
