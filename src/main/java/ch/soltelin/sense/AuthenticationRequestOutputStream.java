package ch.soltelin.sense;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import org.apache.commons.codec.binary.Base64OutputStream;

/**
 * AuthenticationRequestOutputStream is used for signing an OutputStream as an AuthenticationRequest.
 */
public class AuthenticationRequestOutputStream extends FilterOutputStream {

  private GrowableByteBuffer buffer;
  private MacOutputStream macStream;
  private boolean finished = false;
  private boolean cdata = true;
  
  /**
   * Constructs an AuthenticationRequestOutputStream that writes to out, and calculates a MAC with the given key.
   * 
   * @param out
   *          OuputStream to which the data are written to
   * @param key
   *          the key used for the HMAC
   * @throws IOException
   *           in case of I/O exception
   * @throws InvalidKeyException
   *           in case of wrong authentication key
   */
  public AuthenticationRequestOutputStream(OutputStream out, byte[] key)
      throws IOException, InvalidKeyException {
    super(out);
    
    buffer = new GrowableByteBuffer();
    macStream = new MacOutputStream(new Base64OutputStream(buffer, true, -1, null), HmacFactory.createHmac(key));
  }

  @Override
  public void write(byte[] b) throws IOException {
    macStream.write(b);
  }

  @Override
  public void write(int b) throws IOException {
    macStream.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    macStream.write(b, off, len);
  }
  

  /**
   * The payload is buffered while it is written, because the HMAC attribute must come before the
   * body. Closing macStream first flushes the last Base64 bytes into the buffer before the MAC is
   * finalized.
   */
  private void writeFooter() throws IOException {
    StringBuilder buf = new StringBuilder();
    macStream.close();
    
    if (cdata) {
      buf.append("<![CDATA[");
    }
    buf.append("<AuthenticationRequest hmac=\"");
    // The HMAC covers the raw bytes, not the Base64 text, because MacOutputStream updates the MAC
    // before it hands the bytes to the Base64 encoder.
    buf.append(Base64Util.encode(macStream.getMac().doFinal()));
    buf.append("\">");
    out.write(buf.toString().getBytes());
    
    buffer.writeTo(out);
    
    out.write("</AuthenticationRequest>".getBytes());
    if (cdata) {
      out.write("]]>".getBytes());
    }
    
    finished = true;
  }
  
  @Override
  public void close() throws IOException {
    // The finished flag keeps a second close from writing the envelope twice.
    if (!finished) {
      writeFooter();
    }
    
    super.close();
  }
}
