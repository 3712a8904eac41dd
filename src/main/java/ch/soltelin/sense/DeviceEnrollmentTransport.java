/*
 * Enrolls a device by sending its identifier and the operating system code under the operation
 * deviceEnrollment, then reads a single response argument. Unlike the login transports, its check
 * reads no status code: only the enrollment result decides success.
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

/**
 * Transport that performs the device enrollment.
 */
public class DeviceEnrollmentTransport extends ServerRequest {

  /**
   * An identifier for the device.
   */
  private final String deviceId;

  private final OperatingSystem operatingSystem;

  public DeviceEnrollmentTransport(String service, byte[] sharedKey,
                                   String deviceId, OperatingSystem operatingSystem)
      throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
    super(service, sharedKey);
    this.deviceId = deviceId;
    this.operatingSystem = operatingSystem;
  }

  @Override
  protected String getOperationName() {
    return "deviceEnrollment";
  }

  @Override
  protected String[] getRequestArguments() {
    // Device identifier first, operating system code second.
    return new String[]{deviceId, operatingSystem.getCode()};
  }

  @Override
  protected int getResponseArgumentCount() {
    return 1;
  }

  @Override
  protected void checkResponse(String[] responseArguments)
      throws AccessDeniedException, SessionException, AuthenticationException,
      ServerException, AccountLockedException {
    // Boolean.valueOf is true only for "true" in any letter case. "false", "yes", "1" or a null
    // argument all count as failure, so any unexpected reply ends in an untrusted-device denial.
    boolean success = Boolean.valueOf(responseArguments[0]);
    if (!success) {
      throw new AccessDeniedException("Device enrollment failed, server returned \"false\"",
          AccessDeniedReason.UNTRUSTED_DEVICE);
    }
  }

}
