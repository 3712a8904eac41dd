package ch.soltelin.sense;

/**
 * The response writer under its 001 name.
 */
public class ResponseWriter extends DefaultResponseWriter {

    public ResponseWriter(SessionOutputBuffer buffer) {
        super(buffer);
    }
}
