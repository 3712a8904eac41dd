package ch.soltelin.sense;

import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * This class is used to validate the status of a response. A response consisting of exactly
 * one byte carries an error status. If such an error status is found, the
 * ResponseStatusInputStream throws the appropriate exception when attempting to read.
 *
 */
public class ResponseStatusInputStream extends FilterInputStream {

  private boolean checked = false;

  /**
   * Constructs a new ResponseStatusInputStream.
   * @param in
   *          The underlying InputStream
   */
  public ResponseStatusInputStream(InputStream in) {
    // A pushback of 2 lets checkStatus put back the two bytes it peeked.
    super(new PushbackInputStream(in, 2));
  }

  @Override
  public int read() throws IOException {
    checkStatus();
    return super.read();
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    checkStatus();
    return super.read(buffer);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    checkStatus();
    return super.read(buffer, offset, length);
  }

  /**
   * @throws IOException
   *           Thrown if the server returns an exception and in case of I/O errors if the next
   *           bytes cannot be read
   */
  private void checkStatus() throws IOException {
    if (!this.checked) {
      PushbackInputStream is = (PushbackInputStream)in; // unwrap the original InputStream
      
      // get the first byte
      int status = is.read();
      // An empty body is not an error. Reads then return -1.
      if (status == -1) { // empty response
        this.checked = true;
        
        return;
      }
      
      // read the next byte (or -1 if the stream is exhausted)
      int secondByte = is.read();
      // Any body of two or more bytes is passed through unchanged. Only a body of exactly one byte
      // is treated as a status. For example, the single byte 2 becomes a SessionException, while
      // the bytes 2,0 are returned as data.
      if (secondByte == -1) {
        // a single byte response is an error status
        switch (status) {
          case 1:
            throw new IOException(new ServerException("Server exception"));
          case 2:
            throw new IOException(new SessionException("Session exception"));
          case 3:
            throw new IOException(new AuthenticationException("Authentication exception"));
          case 4:
            throw new IOException(new AccountLockedException("Account locked exception"));
          case 5:
            throw new IOException(new AccessDeniedException(
              "Access denied exception", AccessDeniedReason.DISALLOWED_APPLICATION));
          default:
            throw new IOException(new ServerException("Server response unknown!"));
        }
      }
      // Bytes are unread in reverse so they come back in their original order.
      is.unread(secondByte);
      is.unread(status);
      
      this.checked = true;
    }
  }
}
