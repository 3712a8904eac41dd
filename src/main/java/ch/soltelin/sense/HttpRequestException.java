package ch.soltelin.sense;

import java.io.IOException;

/**
 * The peer closed the connection before it sent a message.
 */
public class HttpRequestException extends IOException {

    public HttpRequestException(Throwable cause) {
        // The message is read from the cause, so a null cause throws NullPointerException.
        super(cause.getMessage(), cause);
    }
}
