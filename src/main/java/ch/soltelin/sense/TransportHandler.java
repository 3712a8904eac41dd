package ch.soltelin.sense;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;
import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Abstract transport handler.
 * Provides base functionality for handling communication to a server.
 * This includes the use of streams for sending and receiving data.
 */
public abstract class TransportHandler extends URLStreamHandler {

  /**
   * These streams are per-call state shared by the connection and the send methods. One handler
   * instance must not run two exchanges at once.
   */
  private OutputStream requestStream;

  private PushbackInputStream responseStream;

  // Generic Protocol methods:
  // Methods used by subclasses for implementation of the protocol.

  protected abstract String getServiceName();

  protected abstract String getOperationName();

  /**
   * Returns an array containing the string form of the arguments expected by
   * the message, or null if there are no objects.
   *
   * @return the arguments array
   */
  protected String[] getRequestArguments() {
    return null;
  }

  /**
   * Gets the expected response argument count. Sub-classes may override to
   * return another value then 0 if they expect an other amount of
   * arguments.
   *
   * @return the expected response argument count
   */
  protected int getResponseArgumentCount() {
    return 0;
  }

  /**
   * Checks if the supplied response arguments are appropriate to continue the
   * communication, and throws an exception if not.
   */
  protected void checkResponse(String[] responseArguments)
      throws AccessDeniedException, SessionException, AuthenticationException,
      ServerException, AccountLockedException {
  }

  /**
   * Creates the request stream, allowing to filter the stream used to send the
   * content to the server.
   * This may be used to encrypt or sign the content being sent.
   */
  protected OutputStream createRequestStream() throws IOException {
    // by default just return the stream
    return requestStream;
  }

  /**
   * Creates the response stream, allowing to filter the stream used to read
   * the server output.
   * This may be used to decrypt or check the authenticity of the reponse.
   */
  protected InputStream createResponseStream() throws IOException {
    // by default just return the response stream.
    return responseStream;
  }

  // URLStreamHandler implementation

  /**
   * {@inheritDoc}
   */
  @Override
  public final URLConnection openConnection(URL url) throws IOException {
    return new URLConnection(url) {
      private URLConnection connection;

      @Override
      public synchronized void connect() throws IOException {
        // connect is idempotent, so getInputStream and getOutputStream can each call it.
        if (connected) {
          return;
        }
        connection = url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connected = true;
      }

      @Override
      public InputStream getInputStream() throws IOException {
        if (!connected) {
          connect();
        }
        // The pushback buffer of 2 allows both status bytes read by checkStatusCode to be unread.
        responseStream = new PushbackInputStream(connection.getInputStream(), 2);
        try {
          // checkStatusCode reads the responseStream field rather than only its parameter, so the
          // field must be assigned before this call.
          checkStatusCode(responseStream);
        } catch (Exception e) {
          throw new IOException(e);
        }
        return new TransportInputStream(createResponseStream());
      }

      @Override
      public OutputStream getOutputStream() throws IOException {
        if (!connected) {
          connect();
        }
        requestStream = connection.getOutputStream();
        return new TransportOutputStream(createRequestStream(), getServiceName(), getOperationName());
      }
    };
  }

  /**
   * Sends the request for the defined operation to the supplied URLConnection.
   *
   * @param con the URLConnection on which to write
   */
  public final void sendRequest(URLConnection con) throws IOException,
      AccessDeniedException, SessionException, AuthenticationException,
      ServerException, AccountLockedException {
    sendRequest(con, Collections.<String, String>emptyMap());
  }

  /**
   * Sends the request for the defined operation to the supplied URLConnection.
   *
   * @param con the URLConnection on which to write
   */
  public final void sendRequest(URLConnection con, Map<String, String> parameters) throws IOException,
      AccessDeniedException, SessionException, AuthenticationException,
      ServerException, AccountLockedException {
    requestStream = con.getOutputStream();
    Map<String, String> allParameters = new HashMap<>();
    // The client time is added first, so a caller-supplied parameter with the same key overrides
    // it.
    allParameters.put("sense.context.request.clientTime", DateFormatter.format(new Date(), TimeZone.getDefault()));
    if (parameters != null) {
      allParameters.putAll(parameters);
    }
    // The request stream is flushed and closed before the response is opened. The connection may
    // only deliver the response once the body is complete.
    writeRequest(createRequestStream(), getServiceName(), getOperationName(), allParameters);
    requestStream.flush();
    requestStream.close();
    responseStream = new PushbackInputStream(con.getInputStream(), 2);
    checkStatusCode(responseStream);
    StreamTransportModule transport = readResponse();
    try {
      String[] responseArguments = readArguments(transport, getResponseArgumentCount());
      checkResponse(responseArguments);
    } finally {
      // The transport is closed even when reading arguments or checkResponse throws.
      transport.close();
    }
  }

  /**
   * Returns an ITransport to read all characters written to the streams.
   */
  private StreamTransportModule readResponse() throws AuthenticationException,
      IOException {
    TransportInputStream in;
    try {
      in = new TransportInputStream(createResponseStream());
    } catch (IOException e) {
      // An AuthenticationException raised while wrapping the response stream is unwrapped, so
      // callers receive the typed exception rather than an IOException.
      Throwable cause = e.getCause();
      if (cause instanceof AuthenticationException) {
        // special case for AuthenticationException
        throw (AuthenticationException) cause;
      }
      throw e;
    }
    StreamTransportModule o = new DelegatingTransport();
    o.transfer(in, new GrowableByteBuffer());
    return o;
  }

  /**
   * Writes the header for the given message, followed by the request
   * arguments if any.
   */
  private void writeRequest(OutputStream out, String serviceName, String operationName, Map<String, String> parameters)
      throws IOException {

    // wrap output stream into transport output stream
    out = new TransportOutputStream(out, serviceName, operationName, parameters);

    // request arguments
    String[] objects = getRequestArguments();
    if (objects != null) {
      // create a wrapping transport around the raw outputstream to
      // use the already implemented methods for serialization
      StreamTransportModule o = new DelegatingTransport();
      try {
        // A null input means this module is used only to serialize arguments into out.
        o.transfer(null, out);
        for (int i = 0; i < objects.length; i++) {
          o.writeCharsArgument(objects[i]);
        }
        o.close();
      } catch (IOException e) {
        // A write failure is rethrown unchecked here, not as the declared IOException.
        throw new RuntimeException("Error writing to request ITransport buffer", e);
      }
    }
    out.close();
  }

  /**
   * Checks the status code
   */
  private void checkStatusCode(PushbackInputStream in) throws IOException,
      SessionException, AuthenticationException, ServerException,
      AccountLockedException, AccessDeniedException {
    int first = in.read();
    int second = responseStream.read();
    // A response of exactly one byte is a bare error status. Any longer response is a normal
    // payload and is restored unchanged. An empty stream gives first == -1, which throws
    // IllegalArgumentException.
    if (second == -1) {
      // raise an exception if we only have one status code byte
      if (first == 1) {
        throw new ServerException("Server exception");
      } else if (first == 2) {
        throw new SessionException("Session exception");
      } else if (first == 3) {
        throw new AuthenticationException("Authentication exception");
      } else if (first == 4) {
        throw new AccountLockedException("Account locked exception");
      } else if (first == 5) {
        throw new AccessDeniedException(AccessDeniedReason.NO_REASON);
      } else {
        throw new IllegalArgumentException("Server response unknown!");
      }
    } else {
      // Bytes are unread in reverse order, so first is read again before second.
      responseStream.unread(second);
      responseStream.unread(first);
    }
  }

  /**
   * Utility method to reads a number of arguments from the given ITransport
   * object.
   *
   * @param transport       the ITransport object
   * @param numberOfObjects the number of objects
   * @return the arguments read from the transport object
   */
  protected String[] readArguments(TransportModule transport, int numberOfObjects)
      throws AuthenticationException, IOException {
    String[] result = new String[numberOfObjects];
    for (int i = 0; i < numberOfObjects; i++) {
      Object obj = transport.getArgument();
      // If the transport returns a value that is not a String, a ClassCastException is thrown.
      result[i] = (String) obj;
    }
    return result;
  }

}
