package ch.soltelin.sense;

/**
 * An HTTP message that the proxy could not parse or write (httpcore's HttpException).
 */
public class HttpMessageException extends HttpParseException {

    public HttpMessageException(Throwable cause) {
        super(cause);
    }
}
