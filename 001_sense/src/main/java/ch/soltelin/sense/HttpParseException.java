package ch.soltelin.sense;

/**
 * An HTTP message that the proxy could not parse or write.
 */
public class HttpParseException extends Exception {

    public HttpParseException(Throwable cause) {
        super(cause);
    }
}
