/*
 * Reads the body of a SenseRequest element. An ElementInputStream consumes the start tag, keeps
 * its attributes and stops at the end tag. The body is decoded from Base64 unless the
 * base64Encoded attribute turns that off. All read and available calls go to that chosen source.
 */
package ch.soltelin.sense;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.apache.commons.codec.binary.Base64InputStream;

/**
 * SenseRequestInputStream reads the content of a SenseRequest element.
 */
public class SenseRequestInputStream extends FilterInputStream {

  private String id;
  private InputStream source;
  private boolean base64Encoded;

  /**
   * Constructor of SenseRequestInputStream.
   * 
   * @param in
   *          the underlying InputStream
   * @throws IOException
   *           in case of I/O exception
   */
  public SenseRequestInputStream(InputStream in) throws IOException {
    super(in);

    ElementInputStream eis = new ElementInputStream(in, "SenseRequest");

    String base64Encoded = eis.getAttribute("base64Encoded");
    // A missing attribute means Base64. Any other value except "true" (in any case) turns decoding
    // off, because Boolean.valueOf gives false for it; "yes", for example, yields raw content.
    this.base64Encoded = base64Encoded == null ? true : Boolean.valueOf(base64Encoded);
    this.id = eis.getAttribute("id");

    if (this.base64Encoded) {
      source = new Base64InputStream(eis);
    } else {
      source = eis;
    }
  }

  @Override
  public int available() throws IOException {
    return source.available();
  }

  @Override
  public int read() throws IOException {
    return source.read();
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    return source.read(buffer);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    return source.read(buffer, offset, length);
  }

}
