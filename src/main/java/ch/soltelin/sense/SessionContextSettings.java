/*
 * Fetches the session context from the server. The request carries the extra arguments serialized
 * as one JSON array and, when one is given, a settings key. The reply is one JSON document that
 * either grants access with a context or names the reason for denial.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.model.SessionContextHolder;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

public class SessionContextSettings extends SessionServiceHandler {

	private final Logger log = LoggerFactory.getLogger(SessionContextSettings.class);
	private final Gson serializer = new GsonBuilder().create();
	private final String settingsKey;
	private final Object[] settingsArgs;

	private SessionContext sessionContext;

	public SessionContextSettings(
			String sessionId, byte[] sharedKey, String settingsKey, Object... settingsArgs) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
		super(sessionId, sharedKey);
		this.settingsKey = settingsKey;
		this.settingsArgs = settingsArgs;
	}

	@Override
	protected String operationName() {
		return "getSessionContextSettings";
	}

	@Override
	protected String[] requestArguments() {
		// Example: arguments ("a", 1) become ["a",1], and no arguments become []. The key, when
		// present, follows the JSON.
		String args = serializer.toJson(settingsArgs);
		if (settingsKey != null) {
			return new String[]{args, settingsKey};
		} else {
			return new String[]{args};
		}
	}

	@Override
	protected int responseArgumentCount() {
		return 1; // sessionContextHolder
	}

	@Override
	protected void processResponse(String[] args) throws SessionException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {
		String response = args[0];
		// The JSON must match SessionContextHolder's fields; a malformed reply makes Gson throw
		// its own unchecked exception rather than any of the declared ones.
		SessionContextHolder sessionContextHolder = serializer.fromJson(response, SessionContextHolder.class);
		if (sessionContextHolder.isAccessGranted()) {
			this.sessionContext = sessionContextHolder.getSessionContext();
		} else {
			throw new AccessDeniedException("Access denied.", sessionContextHolder.getAccessDeniedReason());
		}
	}

	/**
	 * Null until a response granting access has been processed.
	 */
	public SessionContext getSessionContext() {
		return sessionContext;
	}
}
