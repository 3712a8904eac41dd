package ch.soltelin.sense;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Stream that adds a prefix and suffix to the output.
 */
public class PrefixSuffixOutputStream extends FilterOutputStream {
  
  private boolean headerWritten = false;
  private byte[] header;
  private byte[] trailer;
  
  /**
   * Constructs a new PrefixSuffixOutputStream that wraps out.
   * 
   * @param out
   *          Underlying OutputStream
   * @param prefix
   *          Bytes to prepend to the written data
   * @param suffix
   *          Bytes to add to the written data
   * @throws IOException
   *           in case of I/O exception
   */
  public PrefixSuffixOutputStream(OutputStream out, byte[] prefix, byte[] suffix)
      throws IOException {
    super(out);
    
    // Null prefix or suffix means nothing is added. Both are copied, so the caller's arrays may
    // change afterwards.
    trailer = suffix == null ? new byte[0] : ArrayUtils.clone(suffix);
    header = prefix == null ? new byte[0] : ArrayUtils.clone(prefix);
  }

  @Override
  public void write(int b) throws IOException {
    // The header goes out only before the first written byte.
    if (!headerWritten) {
      out.write(header);
      headerWritten = true;
    }
    
    out.write(b);
  }

  @Override
  public void write(byte[] b) throws IOException {
    if (!headerWritten) {
      out.write(header);
      headerWritten = true;
    }
    
    out.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    if (!headerWritten) {
      out.write(header);
      headerWritten = true;
    }
    
    out.write(b, off, len);
  }

  @Override
  public void close() throws IOException {
    // The trailer is written only if something was written. A stream closed while empty produces
    // no output at all, not even the prefix.
    if (headerWritten) {
      out.write(trailer);
    }
    
    super.close();
  }
}
