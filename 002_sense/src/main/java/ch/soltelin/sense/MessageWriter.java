package ch.soltelin.sense;

import org.apache.http.HttpException;
import org.apache.http.HttpMessage;

import java.io.IOException;

/**
 * Writes the head of one HTTP message.
 */
public interface MessageWriter {

    void write(HttpMessage message) throws IOException, HttpException;
}
