package ch.soltelin.sense;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

/**
 * The in-session request under its other name.
 */
public abstract class SessionTransport extends ServerRequest {

  protected SessionTransport(String sessionId, byte[] sessionKey)
      throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
    super(sessionId, sessionKey);
  }
}
