package ch.soltelin.sense;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Mac;

/**
 * MacInputStream computes a MAC over the data read from an InputStream.
 */
public class MacInputStream extends FilterInputStream {

  private Mac mac;
  
  /**
   * Constructs a MacInputStream.
   * 
   * @param in
   *          the underlying InputStream.
   * @param mac
   *          the MAC that is used for the HMAC calculations
   */
  public MacInputStream(InputStream in, Mac mac) {
    super(in);
    
    this.mac = mac;
  }

  @Override
  public int read() throws IOException {
    int d = this.in.read();
    
    // At end of stream (-1) nothing is added to the MAC.
    if (d >= 0) {
      mac.update((byte)d);
    }
    
    return d;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int res = this.in.read(buffer, offset, length);
    
    // Only the bytes actually read go into the MAC. A result of 0 adds nothing.
    if (res >= 0) {
      mac.update(buffer, offset, res);
    }
    
    return res;
  }
  
  /**
   * This method returns the Mac object used to calculate the HMAC.
   * 
   * @return Mac
   */
  public Mac getMac() {
    return mac;
  }
}
