/*
 * Reads one request at a time from a client socket that must first be bound to this connection,
 * returning only the request line and headers.
 */
package ch.soltelin.sense;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.impl.DefaultBHttpServerConnection;

import java.io.IOException;

/**
 * Reads the requests of a client socket: httpcore's DefaultBHttpServerConnection.
 */
public class RequestParser extends DefaultBHttpServerConnection {

    public RequestParser(int bufferSize) {
        super(bufferSize);
    }

    public HttpRequest parse() throws IOException, HttpException {
        try {
            return receiveRequestHeader();
        } catch (ConnectionClosedException e) {
            // A client that closed the connection is reported as HttpRequestException.
            throw new HttpRequestException(e);
        }
    }
}
