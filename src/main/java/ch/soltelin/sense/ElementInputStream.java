package ch.soltelin.sense;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * ElementInputStream is used to limit the stream to stop reading after the end-tag.
 */
public class ElementInputStream extends PushbackInputStream {

  private final Map<String, String> attributes = new HashMap<String, String>();
  private byte[] endTag;
  private boolean ended = false;
  
  /**
   * Constructor of ElementInputStream.
   * 
   * @param in
   *          the underlying InputStream
   * @param tagname
   *          the tagname in <code>in</code>
   * @throws IOException
   *           in case of I/O exception
   */
  public ElementInputStream(InputStream in, String tagname) throws IOException {
    // The pushback space must hold a whole end tag: tagname plus "</" and ">", with slack. A
    // longer unread would overflow.
    super(in, tagname.length() + 6);

    this.endTag = ("</" + tagname + ">").getBytes();
    
    byte[] peeked = peek(3);
    // Fewer than 3 bytes means an empty element. All reads then return -1 and there are no
    // attributes.
    if (peeked.length < 3) {
      this.ended = true;
      return;
    }
    
    // potentially skip a processing instruction (e.g. xml header)
    if (Arrays.equals("<?".getBytes(),
        ArrayUtils.subarray(peeked, 0, "<?".length()))) {
      DelimitedStreams.delimited(this, "?>"); // consume
      peeked = peek(3); // peek again
    }
    
    
    // potentially skip CDATA
    if (Arrays.equals("<![".getBytes(),
        ArrayUtils.subarray(peeked, 0, "<![".length()))) {
      // Only the CDATA opening is skipped. The closing "]]>" after the end tag is left in the
      // underlying stream. It is read, not skipped: a skip could pass over bytes that a wrapped
      // stream has read ahead.
      if ("<![CDATA[".length() != this.read(new byte["<![CDATA[".length()])) {
        throw new IOException(
            "End of stream reached while parsing a CDATA prefix.");
      }
    }

    XmlPullParser parser;
    try {
      parser = XmlPullParserFactory.newInstance().newPullParser();
      // Only the start tag up to '>' is parsed. This is enough to get the name and attributes
      // without consuming the body.
      parser.setInput(DelimitedStreams.delimited(this, ">"), "UTF-8");
      parser.nextTag();
    } catch (XmlPullParserException e) {
      throw new IOException(e);
    }

    String startTag = parser.getName();

    if (!StringUtils.equals(tagname, startTag)) {
      throw new IOException("Local name \"" + startTag
          + "\" of start element does not match expected tag name \"" + tagname
          + "\"");
    }

    int attrCount = parser.getAttributeCount();
    for (int i = 0; i < attrCount; i++) {
      attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
    }
  }

  /**
   * This method peeks in the read data without consuming it.
   * 
   * @param num
   *          length
   * @return The stream of bytes to peek
   * @throws IOException
   *          in case of IO exception
   */
  private byte[] peek(int num) throws IOException {
    byte[] res = new byte[0];

    for (int i = 0; i < num; i++) {
      int data = super.read();

      if (data == -1) {
        return res;
      }

      res = ArrayUtils.add(res, (byte) data);
    }

    super.unread(res);
    return res;
  }

  @Override
  public int read() throws IOException {
    byte[] buf = new byte[1];

    return this.read(buf, 0, 1) == 1 ? buf[0] & 0xFF : -1;
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    return this.read(buffer, 0, buffer.length);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (ended) {
      return -1;
    }

    // The buffer has the size of the end tag, so one chunk can hold the whole tag and it can be
    // compared in one step.
    byte[] buf = new byte[this.endTag.length];
    int nread = 0;

    while (nread < length) {
      // read until buffer is full or hard limit is reached
      int n = super.read(buf, 0, Math.min(buf.length, length - nread));

      if (n == -1) {
        throw new IOException("Underlying stream end has been reached, but end tag \""
            + new String(this.endTag) + "\" has not been found");
      }

      int uIndex = -1;

      // find first part of the ending sequence (if any)
      for (int i = 0; i < n; i++) {
        if (buf[i] == this.endTag[0]) {
          uIndex = i;
          break;
        }
      }

      // A result of -1 means no '<' in the chunk, so the whole chunk is content.
      if (uIndex == -1) { // no candidate for the end tag in the buffer
        // if end tag is where the buffer starts
        if (Arrays.equals(buf, this.endTag)) {
          this.ended = true;
          return nread;
        }

        // copy buffer to output
        System.arraycopy(buf, 0, buffer, offset + nread, n);

        // copy next bytes to buffer and continue
        nread += n;
      } else {
        // copy buffer to output
        System.arraycopy(buf, 0, buffer, offset + nread, uIndex);
        nread += uIndex;

        // unread the last bytes, then fill a whole end tag's window from the '<' on
        super.unread(buf, uIndex, n - uIndex);
        int n2 = 0;
        int r;
        while (n2 < buf.length && (r = super.read(buf, n2, buf.length - n2)) != -1) {
          n2 += r;
        }

        // if end tag found
        if (n2 == buf.length && Arrays.equals(buf, this.endTag)) {
          this.ended = true;
          return nread;
        } else { // if false alarm...re-unread the last bytes
          // On a false alarm the '<' is content, and the bytes after it go back to be read again.
          buffer[offset + nread] = buf[0];
          nread++;
          super.unread(buf, 1, n2 - 1);
        }
      }
    }

    return nread;
  }

  /**
   * This method returns the attribute matching the name passed in parameter or <code>null</code>
   * if this attribute is not found.
   * 
   * @param name
   *          The name of the attribute to return
   * @return The attribute matching the name or <code>null</code> if it's not found
   */
  public String getAttribute(String name) {
    return attributes.get(name);
  }
  
  @Override
  public int available() throws IOException {
    // The end tag bytes are held back from the estimate, because they are never handed out as
    // content.
    return Math.max(0, in.available() - endTag.length);
  }
}
