package ch.soltelin.sense;

/**
 * A stream of the given length that reads as empty: commons-io's NullInputStream.
 */
public class EmptyInputStream extends org.apache.commons.io.input.NullInputStream {

    public EmptyInputStream() {
        super(0L);
    }

    public EmptyInputStream(long size) {
        super(size);
    }
}
