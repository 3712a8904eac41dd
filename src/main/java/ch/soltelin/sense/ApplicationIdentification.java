/*
 * Asks the server whether the session's user may use a named application on a given operating
 * system. It reuses the formal key verification flow for the status code, but sends the
 * application name and operating system code instead of a password. Status 5 becomes a
 * disallowed-application denial.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.model.OperatingSystem;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

public class ApplicationIdentification extends FormalKeyVerification {

	private final Logger log = LoggerFactory.getLogger(FormalKeyVerification.class);
	private final String applicationName;
	private final OperatingSystem operatingSystem;

	public ApplicationIdentification(
			String sessionId,
			byte[] sharedKey,
			String applicationName,
			OperatingSystem operatingSystem) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
		// The password given to the superclass is not what gets sent, because requestArguments is
		// overridden below.
		super(sessionId, sharedKey, applicationName.toCharArray());
		this.applicationName = applicationName;
		this.operatingSystem = operatingSystem;
	}

	@Override
	protected String[] requestArguments() {
		return new String[]{applicationName, operatingSystem.getCode()};
	}

	@Override
	protected String operationName() {
		return "identifyApplication";
	}

	@Override
	protected void processResponse(
			String[] arguments) throws SessionException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {
		try {
			// The superclass stores the status before its switch and maps 5 to its default
			// AccessDeniedException with NO_REASON. getStatus therefore reads 5 here, and the
			// denial is raised again with the more specific DISALLOWED_APPLICATION reason. Any
			// other failure is rethrown unchanged.
			super.processResponse(arguments);
		} catch (Exception e) {
			if (getStatus() == 5) {
				log.warn("User does not have access to application \"{}\", check authorizations.", applicationName);
				throw new AccessDeniedException(AccessDeniedReason.DISALLOWED_APPLICATION);
			} else {
				throw e;
			}
		}
	}
}
