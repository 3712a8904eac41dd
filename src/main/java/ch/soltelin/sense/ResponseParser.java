package ch.soltelin.sense;

import org.apache.http.HttpException;
import org.apache.http.HttpMessage;

import java.io.IOException;

/**
 * Parses one HTTP response.
 */
public interface ResponseParser {

    /**
     * One call reads one response head. Callers cast the result to HttpResponse.
     */
    HttpMessage parse() throws IOException, HttpException;
}
