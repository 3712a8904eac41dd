/*
 * Performs a Diffie-Hellman exchange with the server. A fresh key pair is generated for each
 * instance, and its public key is sent Base64-encoded. The server replies with its own public key
 * and a session id; the agreed secret is derived once and kept as a private copy. The public
 * constructor derives the session id and temporary key from the caller's identifiers and shared
 * key, while subclasses pass their own.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.spec.InvalidKeySpecException;

public class KeyEstablishment extends KeyExchangeServiceHandler {

	private static final byte[] salt = "SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

	public KeyEstablishment(
			String tempUserWid, String serviceId, byte[] sharedKey) throws IOException, InvalidKeyException {
		// The session id is "start" followed by the SHA-256 hex of tempUserWid and serviceId
		// joined with no separator.
		this("start" + Sha256Util.sha256Hex(tempUserWid + serviceId), KeyDerivation.deriveKey(sharedKey, salt));
	}

	protected KeyEstablishment(
			String sessionId, byte[] tempKey) throws IOException, InvalidKeyException {
		super(sessionId, tempKey);
		try {
			this.keyPair = DhKeyAgreement.generateKeyPair();
		} catch (Exception e) {
			throw new IOException(e);
		}

	}

	@Override
	protected String operationName() {
		return "processKeyEstablishment";
	}

	@Override
	protected String[] requestArguments() {
		return new String[]{Base64Util.encode(DhKeyAgreement.getPublicKeyBytes(keyPair))};
	}

	@Override
	protected int responseArgumentCount() {
		return 2; // Base64 public key, session id
	}

	/**
	 * The null initializer runs before the constructor body, so the pair generated there is kept.
	 */
	private KeyPair keyPair = null;
	private String serverSessionId;
	private byte[] sharedSecret;

	@Override
	protected void processResponse(String[] response) throws SessionException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {
		// The guard checks only sharedSecret, so a call whose agreement failed can be repeated.
		if (sharedSecret != null) {
			return; // prevent processing more than once
		}
		if (response == null) {
			throw new IllegalStateException("Request not executed !");
		}
		String peerPublicKey = response[0];
		this.serverSessionId = response[1];
		byte[] otherPartyKey = Base64Util.decode(peerPublicKey);
		byte[] privateKeyEncoded = DhKeyAgreement.getPrivateKeyBytes(keyPair);
		byte[] secret;
		try {
			// Malformed server keys surface as ServerException, so the failure is attributed to
			// the server's reply.
			secret = DhKeyAgreement.agreeSecret(otherPartyKey, privateKeyEncoded);
		} catch (InvalidKeyException e) {
			throw new ServerException("Invalid Diffie-Hellman key", e);
		} catch (InvalidKeySpecException e) {
			throw new ServerException("Invalid Diffie-Hellman key specifications", e);
		}
		this.sharedSecret = ArrayUtils.clone(secret);
	}

	public byte[] getSharedSecret() {
		return ArrayUtils.clone(sharedSecret);
	}

	public String getServerSessionId() {
		return serverSessionId;
	}
}
