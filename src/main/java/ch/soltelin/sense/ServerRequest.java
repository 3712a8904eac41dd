package ch.soltelin.sense;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

/**
 * A security-service request within a session: the SenseRequest id is the session token, and the
 * body is encrypted with AES-GCM under the key derived from the session key, as session
 * connections are. Subclasses implement either the getOperationName family of hooks or the
 * commandName family.
 */
public abstract class ServerRequest extends ServiceTransport {

  private final byte[] key;

  protected ServerRequest(String sessionId, byte[] sessionKey)
      throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
    super(sessionId);
    // Both the request and response streams below use this one derived key; changing the second
    // argument to deriveKey changes the key for both directions.
    this.key = KeyDerivation.deriveKey(sessionKey, new byte[]{1});
  }

  @Override
  protected OutputStream createRequestStream() throws IOException {
    try {
      // Cipher setup failures are wrapped in IOException so this override keeps the base
      // signature.
      return new EncryptedOutputStream(super.createRequestStream(), key);
    } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
      throw new IOException(e);
    }
  }

  @Override
  protected InputStream createResponseStream() throws IOException {
    try {
      return new EncryptedInputStream(super.createResponseStream(), key);
    } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
      throw new IOException(e);
    }
  }

  @Override
  protected String getOperationName() {
    // The getOperationName family forwards to the commandName family. A subclass that overrides
    // neither reaches commandName's exception.
    return commandName();
  }

  @Override
  protected String[] getRequestArguments() {
    return arguments();
  }

  @Override
  protected int getResponseArgumentCount() {
    return responseCount();
  }

  @Override
  protected void checkResponse(String[] responseArguments)
      throws AccessDeniedException, SessionException, AuthenticationException,
      ServerException, AccountLockedException {
    handleResponse(responseArguments);
  }

  @Override
  protected String[] readArguments(TransportModule transport, int numberOfObjects)
      throws AuthenticationException, IOException {
    return exchange(transport, numberOfObjects);
  }

  protected String commandName() {
    // Failing here stops a request from going out without an operation name.
    throw new IllegalStateException("No operation name");
  }

  protected String[] arguments() {
    // Defaults: null arguments, zero response values and no response check.
    return null;
  }

  protected int responseCount() {
    return 0;
  }

  protected void handleResponse(String[] response)
      throws SessionException, AuthenticationException, ServerException,
      AccountLockedException, AccessDeniedException {
  }

  protected String[] exchange(TransportModule transport, int numberOfObjects)
      throws AuthenticationException, IOException {
    // Overriders of exchange can call this to keep the base reading of response values.
    return super.readArguments(transport, numberOfObjects);
  }
}
