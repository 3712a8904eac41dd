package ch.soltelin.sense;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Mac;

/**
 * MacOutputStream is used for signing OutputStreams.
 */
public class MacOutputStream extends FilterOutputStream {

  private Mac mac;
  
  /**
   * Constructs a MacOutputStream.
   * 
   * @param out
   *          the underlying OutputStream.
   * @param mac
   *          the MAC that is used for the HMAC calculations
   */
  public MacOutputStream(OutputStream out, Mac mac) {
    super(out);
    
    this.mac = mac;
  }

  @Override
  public void write(int b) throws IOException {
    mac.update((byte)b);
    
    super.out.write(b);
  }

  /**
   * write(byte[]) is not overridden. FilterOutputStream routes it here, so those bytes are MACed
   * once.
   */
  @Override
  public void write(byte[] buf, int off, int len) throws IOException {
    // The bytes are written before the MAC is updated. If the write fails, these bytes are not in
    // the MAC.
    super.out.write(buf, off, len);

    mac.update(buf, off, len);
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
