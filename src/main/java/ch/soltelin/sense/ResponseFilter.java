package ch.soltelin.sense;

import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

/**
 * Decides whether the connection is kept for another exchange after a response.
 */
public interface ResponseFilter {

    /**
     * Returning true keeps the connection. The context holds the request that was read.
     */
    boolean accept(HttpResponse response, HttpContext context);
}
