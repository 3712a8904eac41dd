/*
 * Performs a Diffie-Hellman exchange over an encrypted service request. The constructor creates a
 * key pair, the request carries its public key in Base64, and the response carries the server's
 * public key and a session identifier. checkResponse combines the server key with the local
 * private key into a shared secret, which getSharedKey and getToken expose once the request has
 * completed.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.spec.InvalidKeySpecException;

/**
 * Sends the public DH key from the device to the server,
 * and reads the public DH key of the server from the response.
 */
public class KeyExchangeTransport extends EncryptedServiceTransport {

  // salt placeholder
  private static final byte[] salt = new byte[]{0};

  /**
   * Generated once per instance, so every request from the same object sends the same public key.
   */
  private KeyPair keyPair = null;

  private byte[] sharedSecret;

  private String sessionId;

  public KeyExchangeTransport(String userName, String password, byte[] publicKey)
      throws IOException, InvalidKeyException {
    // The service name is "start" plus the SHA-256 hex of the user name joined to the password.
    // The encryption key comes from the supplied public key and the one-byte salt.
    this("start" + Sha256Util.sha256Hex(userName + password),
        KeyDerivation.deriveKey(publicKey, salt));
  }

  protected KeyExchangeTransport(String service, byte[] sharedKey)
      throws IOException, InvalidKeyException {
    super(service, sharedKey);
    try {
      keyPair = DiffieHellman.generateKeyPair();
    } catch (Exception ex) {
      throw new IOException(ex);
    }
  }

  @Override
  protected String getOperationName() {
    return "processKeyEstablishment";
  }

  @Override
  protected String[] getRequestArguments() {
    return new String[]{Base64Util.encode(DiffieHellman.getPublicKeyBytes(keyPair))};
  }

  @Override
  protected int getResponseArgumentCount() {
    return 2;
  }

  @Override
  protected void checkResponse(String[] responseArguments)
      throws SessionException, AuthenticationException, ServerException,
      AccountLockedException, AccessDeniedException {
    // Once a secret has been computed, later checks return at once and keep the first secret and
    // session identifier.
    if (sharedSecret != null) {
      return;
    }
    if (responseArguments == null) {
      throw new IllegalStateException("Request not executed !");
    }
    // obtain shared secret
    byte[] secret;
    // Argument 0 is the server public key in Base64 and argument 1 the session identifier,
    // matching the declared count of 2.
    String serverPublicKeyBase64 = responseArguments[0];
    sessionId = responseArguments[1];
    byte[] serverPublicKeyBytes = Base64Util.decode(serverPublicKeyBase64);
    byte[] clientPrivateKeyBytes = DiffieHellman.getPrivateKeyBytes(keyPair);
    try {
      secret = DiffieHellman.computeSharedSecret(serverPublicKeyBytes, clientPrivateKeyBytes);
    } catch (InvalidKeyException ikex) {
      throw new ServerException("Invalid Diffie-Hellman key", ikex);
    } catch (InvalidKeySpecException iksex) {
      throw new ServerException("Invalid Diffie-Hellman key specifications",
          iksex);
    }
    sharedSecret = ArrayUtils.clone(secret);
  }

  public byte[] getSharedKey() {
    // Returns a copy, or null before a successful response check.
    return ArrayUtils.clone(sharedSecret);
  }

  public String getToken() {
    return sessionId;
  }

}
