package ch.soltelin.sense;

import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.impl.io.DefaultHttpRequestWriter;
import org.apache.http.impl.io.SessionOutputBufferImpl;

import java.io.IOException;

/**
 * Writes an HTTP request head to a session buffer: httpcore's DefaultHttpRequestWriter.
 */
public class DefaultRequestWriter implements MessageWriter {

    private final DefaultHttpRequestWriter writer;

    public DefaultRequestWriter(SessionOutputBufferImpl buffer) {
        writer = new DefaultHttpRequestWriter(buffer);
    }

    @Override
    public void write(HttpMessage message) throws IOException, HttpException {
        writer.write((HttpRequest) message);
    }
}
