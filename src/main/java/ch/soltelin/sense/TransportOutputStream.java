package ch.soltelin.sense;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import org.apache.commons.codec.binary.Base64OutputStream;

/**
 * TransportOutputStream is used for transport.
 *
 */
public class TransportOutputStream extends FilterOutputStream {
  
  private GZIPOutputStream gos;
  
  /**
   * Constructor of TransportOutputStream that delegates to another constructor.
   * 
   * @param out
   *          the underlying OutputStream
   * @param application
   *          the name of the application
   * @param service
   *          the name of the service
   * @throws IOException
   *           in case of I/O exception
   */
  public TransportOutputStream(OutputStream out, String application, String service)
      throws IOException {
    this(out, application, service, null);
  }

  /**
   * Constructor of TransportOutputStream.
   * 
   * @param out
   *          the underlying OutputStream
   * @param application
   *          the name of the application
   * @param service
   *          the name of the service
   * @param context
   *          the context of the transport
   * @throws IOException
   *           in case of I/O exception
   */
  public TransportOutputStream(OutputStream out, String application, String service,
      Map<String, String> context) throws IOException {
    super(out);
    
    StringBuilder prefix = new StringBuilder();
    prefix.append("<transport><application>");
    prefix.append(XmlEscaper.escape(application));
    prefix.append("</application><service>");
    prefix.append(XmlEscaper.escape(service));
    prefix.append("</service>");
    // The context element is written only when there are entries. The reader then sees arguments
    // directly.
    if (context != null && !context.isEmpty()) {
      prefix.append("<context>");
      for (Map.Entry<String, String> entry : context.entrySet()) {
        // Keys become element names. Escaping protects the markup, but a key must still be a valid
        // XML name for the reader to parse it.
        prefix.append("<" + XmlEscaper.escape(entry.getKey())
            + ">" + XmlEscaper.escape(entry.getValue())
            + "</" + XmlEscaper.escape(entry.getKey())+ ">");
      }
      prefix.append("</context>");
    }
    prefix.append("<arguments>");
    byte[] prefixBytes = prefix.toString().getBytes();

    byte[] suffixBytes = "</arguments></transport>".getBytes();

    PrefixSuffixOutputStream psos = new PrefixSuffixOutputStream(out, prefixBytes, suffixBytes);

    // Order on write: gzip, then Base64, then the envelope. TransportInputStream undoes these in
    // reverse.
    this.gos = new GZIPOutputStream(new Base64OutputStream(psos, true, -1, null));
  }
  
  @Override
  public void write(int b) throws IOException {
    gos.write(b);
  }

  @Override
  public void write(byte[] b) throws IOException {
    gos.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    gos.write(b, off, len);
  }

  @Override
  public void close() throws IOException {
    // Closing gzip writes its trailer, then closes the chain, which appends the closing tags.
    gos.close();
  }
}
