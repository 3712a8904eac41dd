package ch.soltelin.sense;

import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.impl.io.DefaultHttpResponseWriter;
import org.apache.http.impl.io.SessionOutputBufferImpl;

import java.io.IOException;

/**
 * Writes an HTTP response head to a session buffer: httpcore's DefaultHttpResponseWriter.
 */
public class DefaultResponseWriter implements MessageWriter {

    private final DefaultHttpResponseWriter writer;

    public DefaultResponseWriter(SessionOutputBufferImpl buffer) {
        writer = new DefaultHttpResponseWriter(buffer);
    }

    @Override
    public void write(HttpMessage message) throws IOException, HttpException {
        writer.write((HttpResponse) message);
    }
}
