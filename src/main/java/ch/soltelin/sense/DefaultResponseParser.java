/*
 * Wraps httpcore's response parser over a session buffer and turns a missing response into
 * HttpRequestException.
 */
package ch.soltelin.sense;

import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
import org.apache.http.impl.io.DefaultHttpResponseParser;
import org.apache.http.impl.io.SessionInputBufferImpl;

import java.io.IOException;

/**
 * Parses an HTTP response from a session buffer: httpcore's DefaultHttpResponseParser.
 */
public class DefaultResponseParser implements ResponseParser {

    private final DefaultHttpResponseParser parser;

    public DefaultResponseParser(SessionInputBufferImpl buffer) {
        parser = new DefaultHttpResponseParser(buffer);
    }

    @Override
    public HttpMessage parse() throws IOException, HttpException {
        try {
            return parser.parse();
        } catch (org.apache.http.NoHttpResponseException e) {
            // A peer that closed before sending any response surfaces as HttpRequestException, the
            // same IOException type that RequestParser throws; other errors pass through.
            throw new HttpRequestException(e);
        }
    }
}
