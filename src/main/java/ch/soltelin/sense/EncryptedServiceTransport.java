package ch.soltelin.sense;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Abstract transport implementation that wraps the request and response streams with a shared key.
 */
public abstract class EncryptedServiceTransport extends ServiceTransport {

  private byte[] key;

  /**
   * Constructs a transport for the given service, using the given shared key.
   */
  protected EncryptedServiceTransport(String service, byte[] sharedKey)
      throws IOException, InvalidKeyException {
    // assign the supplied key
    super(service);
    // The key is copied, so later changes to the caller's array do not affect this transport.
    this.key = ArrayUtils.clone(sharedKey);
  }

  // Authentication protocol methods

  /**
   * {@inheritDoc}
   */
  @Override
  protected OutputStream createRequestStream() throws IOException {
    try {
      // The authentication stream wraps the stream returned by the superclass. The request is
      // therefore authenticated after the service-level framing is applied.
      return new AuthenticationRequestOutputStream(super.createRequestStream(), key);
    } catch (InvalidKeyException e) {
      // InvalidKeyException is wrapped because the overridden method may only throw IOException.
      throw new IOException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected InputStream createResponseStream() throws IOException {
    try {
      return new AuthenticatedInputStream(super.createResponseStream(), key);
    } catch (InvalidKeyException e) {
      throw new IOException(e);
    }
  }


}
