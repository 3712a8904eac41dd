package ch.soltelin.sense;

import java.io.OutputStream;

/**
 * The counting stream under its 001 name.
 */
public class CountingOutputStream extends ByteCountingOutputStream {

    public CountingOutputStream(OutputStream out) {
        super(out);
    }
}
