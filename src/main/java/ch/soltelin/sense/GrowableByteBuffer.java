package ch.soltelin.sense;

import java.io.IOException;
import java.io.InputStream;

/**
 * A byte buffer that grows as it is written: commons-io's ByteArrayOutputStream.
 */
public class GrowableByteBuffer extends org.apache.commons.io.output.ByteArrayOutputStream {

    public GrowableByteBuffer() {
    }

    /**
     * size is only the initial capacity.
     */
    public GrowableByteBuffer(int size) {
        super(size);
    }

    /**
     * Reads the stream to its end and returns its bytes as a new stream.
     */
    public static InputStream wrap(InputStream in) throws IOException {
        // The whole stream is held in memory, so the input size sets the memory used.
        return toBufferedInputStream(in);
    }
}
