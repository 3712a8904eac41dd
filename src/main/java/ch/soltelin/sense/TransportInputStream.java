package ch.soltelin.sense;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.input.NullInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * TransportInputStream is used for transport.
 * 
 *
 */
public class TransportInputStream extends FilterInputStream {

  private String application;
  private String service;
  private Map<String, Object> context;
  private InputStream body;
  
  private XmlPullParserFactory parserFactory;

  /**
   * Parse the transport attributes and prepare the body for reading.
   * 
   * @param in
   *          The input stream containing the transport information to be parsed
   * @throws IOException
   *           in case of I/O exception
   */
  public TransportInputStream(InputStream in) throws IOException {
    super(in);

    ElementInputStream eis = new ElementInputStream(in, "transport");
    
    try {
      this.parserFactory = XmlPullParserFactory.newInstance();
      
      // The elements must come in a fixed order: application, service, optional context, then
      // arguments. Each read consumes its part of the stream.
      this.application = readElementText(eis, "application");
      this.service = readElementText(eis, "service");
      
      this.context = readContext(eis);
      
      ElementInputStream argEis = new ElementInputStream(eis, "arguments");
      
      InputStream gis = new Base64InputStream(argEis);
      try {
        // A GZIP header that cannot be read because the arguments are empty gives an empty body
        // rather than an error.
        this.body = new GZIPInputStream(gis);
      } catch (EOFException e) {
        this.body = new NullInputStream();
      }
    } catch (XmlPullParserException e) {
      throw new IOException(e);
    }
  }

  @Override
  public int available() throws IOException {
    return this.body.available();
  }

  @Override
  public int read() throws IOException {
    return this.body.read();
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    return this.body.read(buffer);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    return this.body.read(buffer, offset, length);
  }
  
  /**
   * This method reads the text from a specific element.
   * 
   * @param is
   *          The input stream that contains the element
   * @param element
   *          The name of the element
   * @return String
   *          The string value of the element
   * @throws XmlPullParserException
   *          in case of pull parser exception
   * @throws IOException
   *          in case of an I/O exception
   */
  private String readElementText(InputStream is, String element)
    throws XmlPullParserException, IOException {
    XmlPullParser parser = parserFactory.newPullParser();
    // The parser sees only the bytes up to the closing tag, so it cannot read past this element.
    parser.setInput(DelimitedStreams.delimited(is, "</" + element + ">"), "UTF-8");
    
    parser.require(XmlPullParser.START_DOCUMENT, null, null);
    parser.next();
    parser.require(XmlPullParser.START_TAG, null, element);
    parser.next();
    // An element with empty text has no TEXT event, so require fails and an IOException results.
    parser.require(XmlPullParser.TEXT, null, null);
    
    return parser.getText();
  }
  
  /**
   * This method reads the context of an element.
   * 
   * @param is
   *          The input stream that contains the element
   * @return Map<String, Object>
   *          A map containing all the context values from the element and their references
   * @throws IOException
   *          in case of IO exception
   * @throws XmlPullParserException
   *          in case of pull parser exception
   */
  private Map<String, Object> readContext(ElementInputStream is)
      throws IOException, XmlPullParserException {
    if (!hasContext(is)) {
      return Collections.emptyMap();
    }
    
    Map<String, Object> res = new HashMap<String, Object>();
    XmlPullParser parser = parserFactory.newPullParser();
    parser.setInput(DelimitedStreams.delimited(is, "</context>"), "UTF-8");
    
    parser.require(XmlPullParser.START_DOCUMENT, null, null);
    parser.next();
    parser.require(XmlPullParser.START_TAG, null, "context");
    parser.next();

    // Each context entry must be a simple element holding only text. Every value is stored as a
    // String, even though the map is typed Object.
    while (parser.getEventType() != XmlPullParser.END_TAG
        && !StringUtils.equals("context", parser.getName())) {
      String name = parser.getName();

      parser.next();
      parser.require(XmlPullParser.TEXT, null, null);
      res.put(name, parser.getText());

      parser.next();
      parser.require(XmlPullParser.END_TAG, null, name);
      parser.next();
    }

    return res;
  }
  
  /**
   * This method tests if an element has a context or not.
   * 
   * @param is
   *          The input stream that contains the element
   * @return boolean
   *          True if the element has context, False otherwise
   * @throws IOException
   *          in case of IO exception
   */
  private boolean hasContext(ElementInputStream is) throws IOException {
    // Skip all bytes (e.g. whitespace) until the first tag is found.
    int skippedByte = is.read();
    while (skippedByte != '<' && skippedByte != -1) {
      skippedByte = is.read();
    }
    if (skippedByte == -1) {
      return false;
    }
    is.unread(skippedByte);
    
    byte[] context = "<context>".getBytes();
    byte[] startTag = new byte[context.length];
    // The tag bytes are pushed back whatever the outcome, so a following arguments element can
    // still be read. A short read is not checked, and unused slots stay zero.
    is.read(startTag, 0, context.length);
    is.unread(startTag);
    
    return Arrays.equals(context, startTag);
  }
}
