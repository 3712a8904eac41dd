/*
 * Sends the client application identifier and the operating system code under the operation
 * identifyApplication and expects one response argument. The response goes through the inherited
 * check. If that check throws while the stored login status is 5, the failure is replaced by an
 * access-denied error that names a disallowed application. Every other failure propagates
 * unchanged.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Send the application ID from the device to the server.
 */
public class ApplicationIdentifyTransport extends AuthenticationTransport {
  /**
   * Messages are logged under the category of AuthenticationTransport, not of this class.
   */
  private final Logger logger = LoggerFactory.getLogger(AuthenticationTransport.class);

  private final String applicationId;

  private final OperatingSystem operatingSystem;

  /**
   * Constructs an application identifier transport.
   *
   * @param service       the service
   * @param sharedKey     the shared key
   * @param applicationId the client application identifier
   */
  public ApplicationIdentifyTransport(String service, byte[] sharedKey,
                                      String applicationId, OperatingSystem operatingSystem)
      throws IOException, InvalidKeyException,
      InvalidAlgorithmParameterException {
    super(service, sharedKey);
    this.applicationId = applicationId;
    this.operatingSystem = operatingSystem;
  }

  // Generic Protocol implementation
  @Override
  protected String[] getRequestArguments() {
    // Order matters: the application identifier is the first request argument and the operating
    // system code the second. A null operatingSystem fails here with a NullPointerException.
    return new String[]{applicationId, operatingSystem.getCode()};
  }

  @Override
  protected String getOperationName() {
    return "identifyApplication";
  }

  @Override
  protected int getResponseArgumentCount() {
    return 1;
  }

  @Override
  protected void checkResponse(String[] responseArguments)
      throws SessionException, AuthenticationException, ServerException,
      AccountLockedException, AccessDeniedException {
    try {
      super.checkResponse(responseArguments);
    } catch (Exception e) {
      // Status 5 has no case of its own in AuthenticationTransport.handleResponse. The code is
      // stored there before the switch throws, so it can be read back here to tell this denial
      // apart from others.
      if (getStatus() == 5) {
        logger.warn("User does not have access to application \"{}\", check authorizations.", applicationId);
        throw new AccessDeniedException(AccessDeniedReason.DISALLOWED_APPLICATION);
      } else {
        throw e;
      }
    }
  }

}
