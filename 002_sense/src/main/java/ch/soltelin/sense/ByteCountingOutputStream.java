package ch.soltelin.sense;

import java.io.OutputStream;

/**
 * Counts the bytes that pass: commons-io's CountingOutputStream.
 */
public class ByteCountingOutputStream extends org.apache.commons.io.output.CountingOutputStream {

    public ByteCountingOutputStream(OutputStream out) {
        super(out);
    }
}
