/*
 * Enrolls a device with the server under an existing session, sending the device id and operating
 * system code, and fails unless the server answers true.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.model.OperatingSystem;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

public class DeviceEnrollment extends SessionServiceHandler {

	private final String deviceId;
	private final OperatingSystem operatingSystem;

	public DeviceEnrollment(
			String sessionId, byte[] sharedKey, String deviceId,
			OperatingSystem operatingSystem) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
		super(sessionId, sharedKey);
		this.deviceId = deviceId;
		this.operatingSystem = operatingSystem;
	}

	@Override
	protected String operationName() {
		return "deviceEnrollment";
	}

	@Override
	protected String[] requestArguments() {
		// Order matters: the device id comes first, then the operating system code.
		return new String[]{deviceId, operatingSystem.getCode()};
	}

	@Override
	protected int responseArgumentCount() {
		return 1; // returns a single argument, success=true/false
	}

	@Override
	protected void processResponse(String[] response) throws AccessDeniedException, SessionException, AuthenticationException, ServerException, AccountLockedException {
		// Boolean.valueOf is true only for "true" in any letter case; "false", "yes", "1" or null
		// all lead to the AccessDeniedException with UNTRUSTED_DEVICE. response has exactly one
		// element because responseArgumentCount is 1.
		if (!Boolean.valueOf(response[0])) {
			throw new AccessDeniedException("Device enrollment failed, server returned \"false\"", AccessDeniedReason.UNTRUSTED_DEVICE);
		}
	}
}
