package ch.soltelin.sense;

/**
 * The request writer under its 001 name.
 */
public class RequestWriter extends DefaultRequestWriter {

    public RequestWriter(SessionOutputBuffer buffer) {
        super(buffer);
    }
}
