package ch.soltelin.sense;

import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Sense output stream for authenticated access.
 *
 */
@Deprecated
public class SenseSessionOutputStream extends OutputStream implements Preparable {

  private final Logger logger = LoggerFactory.getLogger(SenseSessionOutputStream.class);

  private final URLConnection connection;
  private OutputStream delegate;
  private final String application;
  private final String service;
  private final String sessionId;
  private final byte[] key;
  private final Map<String, String> context;
  private final SenseSession session;

  /**
   * Constructs a new SenseSessionOutputStream.
   * 
   * @param connection
   *          The URLConnection used to send data to the service FrontEnd
   * @param application
   *          The application we want to call
   * @param service
   *          The service we want to call on the given application
   * @param session
   *          A reference to the SessionManager
   * @param context
   *          A map containing additional context information -- may be <code>null</code>
   */
  @Deprecated
  public SenseSessionOutputStream(URLConnection connection, String application,
      String service, SessionManager session, Map<String, String> context) {
    this.connection = connection;
    this.application = application;
    this.service = service;
    this.sessionId = session.getSessionId();
    // The key is copied so later changes to the session's array do not affect this stream.
    this.key = Arrays.copyOf(session.getSessionKey(), session.getSessionKey().length);
    this.session = session;

    // A null context becomes an empty map, so TransportOutputStream writes no context element.
    if (context == null) {
      this.context = Collections.emptyMap();
    } else {
      this.context = context;
    }
  }

  @Deprecated
  @Override
  public void write(int b) throws IOException {
    getDelegate().write(b);
  }

  @Deprecated
  @Override
  public void write(byte[] b) throws IOException {
    getDelegate().write(b);
  }

  @Deprecated
  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    getDelegate().write(b, off, len);
  }

  @Deprecated
  @Override
  public void flush() throws IOException {
    getDelegate().flush();
  }

  @Deprecated
  @Override
  public void close() throws IOException {
    getDelegate().close();
  }

  /**
   * Create new delegate stream chain or return existing one if already initiated.
   *
   * @return the newly initiated transport output stream
   * @throws IOException
   *           in case of I/O exception
   */
  private synchronized OutputStream getDelegate() throws IOException {
    // The stream chain is built lazily on first use, so the connection's output stream is opened
    // only when something is written, flushed or closed.
    if (this.delegate == null) {
      try {
        // The authentication key is derived from the session key with the one-byte label {1}, so
        // the raw session key never reaches the cipher.
        byte[] derivedAuthenticationKey = KeyDerivation.deriveKey(key, new byte[] {1});
        
        // The layers are built innermost first: SenseRequest wrapper, then encryption, then the
        // transport envelope. Bytes written here pass through them in reverse order.
        SenseRequestOutputStream sros = new SenseRequestOutputStream(connection.getOutputStream(),
            sessionId, false);
        EncryptedOutputStream eos = new EncryptedOutputStream(sros, derivedAuthenticationKey);
        this.delegate = new TransportOutputStream(eos, application, service, context);
      } catch (InvalidKeyException e) {
        throw new IOException(e);
      } catch (InvalidAlgorithmParameterException e) {
        throw new IOException(e);
      } catch (IOException e) {
        // Only a server-side session or access failure closes the local session. Any other I/O
        // error is rethrown and leaves the session open.
        if (e.getCause() != null && (e.getCause() instanceof SessionException
            || e.getCause() instanceof AccessDeniedException)) {
          logger.debug("Server-side session has expired. Closing Sense session");
          session.close();
        }
        throw e;
      }
    }
    return this.delegate;
  }

  @Deprecated
  @Override
  public void prepare() {
    try {
      // Closing builds the chain if needed, which emits the closing tags and the encrypted
      // trailer.
      close();
    } catch (IOException e) {
      // If the next close fail, we do not care
    }
  }

}
