package ch.soltelin.sense;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.apache.commons.codec.binary.Base64OutputStream;

/**
 * SenseRequestOutputStream wraps the written data in a SenseRequest element.
 */
public class SenseRequestOutputStream extends FilterOutputStream {

  private OutputStream os;

  /**
   * Constructor of SenseRequestOutputStream.
   * 
   * @param out
   *          the underlying OutputStream
   * @param id
   *          the request id
   * @param base64Encoded
   *          to indicate if content is base64
   * @throws IOException
   *           in case of I/O exception
   */
  public SenseRequestOutputStream(OutputStream out, String id, boolean base64Encoded)
      throws IOException {
    super(out);

    StringBuilder prefix = new StringBuilder();
    prefix.append("<SenseRequest id=\"");
    // A null id is written as an empty attribute. Other ids are escaped so they cannot break the
    // tag.
    prefix.append(id != null ? XmlEscaper.escape(id) : "");
    prefix.append("\" base64Encoded=\"");
    prefix.append(base64Encoded);
    prefix.append("\">");
    byte[] prefixBytes = prefix.toString().getBytes();

    StringBuilder suffix = new StringBuilder();
    suffix.append("</SenseRequest>");
    byte[] suffixBytes = suffix.toString().getBytes();

    PrefixSuffixOutputStream psos = new PrefixSuffixOutputStream(out, prefixBytes, suffixBytes);

    // The base64Encoded attribute written in the tag must match the encoding actually applied to
    // the content, since the reader decides by that attribute alone.
    if (base64Encoded) {
      this.os = new Base64OutputStream(psos, true, -1, null);
    } else {
      this.os = psos;
    }
  }

  @Override
  public void write(int b) throws IOException {
    this.os.write(b);
  }

  @Override
  public void write(byte[] b) throws IOException {
    this.os.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    this.os.write(b, off, len);
  }

  @Override
  public void close() throws IOException {
    this.os.close();
  }

}
