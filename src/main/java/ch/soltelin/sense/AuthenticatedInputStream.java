package ch.soltelin.sense;

import ch.soltelin.sense.common.server.exception.AuthenticationException;
import org.apache.commons.codec.binary.Base64InputStream;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;

import javax.crypto.Mac;

/**
 * AuthenticatedInputStream is used for verifying the HMAC of other streams.
 */
public class AuthenticatedInputStream extends FilterInputStream {

  private final Mac mac;
  private final byte[] expectedHmac;
  private byte[] computedHmac;
  private final Base64InputStream source;
  private InputStream payload;
  
  /**
   * Constructor of AuthenticatedInputStream
   * 
   * @param in
   *          the underlying InputStream
   * @param key
   *          the MAC key
   * @throws IOException
   *           in case of I/O exception
   * @throws InvalidKeyException
   *           in case of wrong authentication key
   */
  public AuthenticatedInputStream(InputStream in, byte[] key)
      throws IOException, InvalidKeyException {
    super(in);
    ElementInputStream eis = new ElementInputStream(in, "AuthenticationRequest");
    this.mac = HmacFactory.createHmac(key);
    
    expectedHmac = Base64Util.decode(eis.getAttribute("hmac"));
    // A missing hmac attribute is reported as a malformed or truncated stream.
    if (expectedHmac == null) {
      throw new EOFException("Invalid InputStream");
    }
    
    source = new Base64InputStream(eis);
  }
  

  @Override
  public int read() throws IOException {
    return getVerifiedStream().read();
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    return getVerifiedStream().read(buffer);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    return getVerifiedStream().read(buffer, offset, length);
  }
  
  @Override
  public int available() throws IOException {
    return getVerifiedStream().available();
  }

  /**
   * The MAC can only be checked once the whole body has been consumed. It is computed on the first
   * read, and nothing is returned until it matches.
   */
  private synchronized InputStream getVerifiedStream() throws IOException {
    if (computedHmac == null) {
      MacInputStream is = new MacInputStream(this.source, mac);
      // GrowableByteBuffer.wrap is expected to read the MAC stream to its end, because doFinal runs
      // right afterwards. Any bytes not yet read would be left out of the computed HMAC.
      payload = GrowableByteBuffer.wrap(is);
      
      computedHmac = is.getMac().doFinal();
    }
      
    // A constant-time comparison avoids leaking how many leading bytes of the HMAC match.
    if (!MessageDigest.isEqual(expectedHmac, computedHmac)) {
      throw new IOException(new AuthenticationException(
        "HMAC verification failed."));
    }
    
    return payload;
  }
}
