/*
 * Turns the first response argument into a login status code, remembers it, and maps it to success
 * or to a specific exception. Codes 0 and 14 pass. Codes 1, 2, 3, 21, 22 and 23 each raise their
 * own exception, and any other code is reported as access denied without a reason.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.PasswordChangeRequiredException;
import ch.soltelin.sense.common.server.exception.PasswordExpiredException;
import ch.soltelin.sense.common.server.exception.PasswordPolicyException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

/**
 * Abstract base class for a transport handler that checks the login status returned by the server.
 */
public abstract class AuthenticationTransport extends ServerRequest {

  /**
   * Starts at 1, the wrong-credential code, so getStatus reports that value until a response has
   * been handled.
   */
  private int status = 1;

  /**
   * Constructs an AuthenticationTransport.
   *
   * @param serviceName The service to which to send the request
   */
  public AuthenticationTransport(String serviceName, byte[] encryptionKey)
      throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
    super(serviceName, encryptionKey);
  }

  // Authentication protocol implementation
  @Override
  protected void handleResponse(String[] responseArguments)
      throws SessionException, AuthenticationException, ServerException,
      AccountLockedException, AccessDeniedException {

    // first response argument is the login status code
    status = Integer.valueOf(responseArguments[0]);
    // The code is stored before the switch so it stays readable through getStatus even when a case
    // throws. Example: "5" sets status to 5, then the default branch throws AccessDeniedException
    // with NO_REASON. A non-numeric first argument throws NumberFormatException before status
    // changes.
    switch (status) {
      case 0:
      case 14:
        break;
      case 1:
        throw new AuthenticationException("Wrong credential");
      case 2:
        throw new AccountLockedException("Account locked");
      case 3:
        throw new AccessDeniedException("Device locked",
            AccessDeniedReason.UNTRUSTED_DEVICE);
      case 21:
        throw new PasswordExpiredException("Password expired");
      case 22:
        throw new PasswordChangeRequiredException("Password change required");
      case 23:
        throw new PasswordPolicyException("New credentials rejected");
      default:
        throw new AccessDeniedException(AccessDeniedReason.NO_REASON);
    }

  }

  // Utility methods

  public int getStatus() {
    return status;
  }
}
