/*
 * Key exchange that takes its service name and shared key from enrollment credentials.
 */
package ch.soltelin.sense;

import java.io.IOException;
import java.security.InvalidKeyException;

/**
 * Creates a key exchange transport that uses a predefined sub-secret.
 */

public class EnrollmentKeyExchangeTransport extends KeyExchangeTransport {

  // salt placeholder
  private static final byte[] salt = new byte[]{0};

  public EnrollmentKeyExchangeTransport(final String userName, final char[] password)
          throws IOException, InvalidKeyException {
    // The service name is "enrol" plus the SHA-256 hex of the user name. The key is PBKDF2 over
    // the password with the one-byte salt and 20000 iterations.
    super("enrol" + Sha256Util.sha256Hex(userName),
            PasswordKdf.pbkdf2(password, salt, 20000));
  }

  @Override
  protected String getOperationName() {
    return "enrollmentKeyEstablishment";
  }


}
