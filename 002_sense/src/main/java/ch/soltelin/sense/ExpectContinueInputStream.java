package ch.soltelin.sense;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies every byte read from upstream to the client: commons-io's TeeInputStream.
 */
public class ExpectContinueInputStream extends org.apache.commons.io.input.TeeInputStream {

    public ExpectContinueInputStream(InputStream upstream, OutputStream clientOutput) {
        super(upstream, clientOutput);
    }
}
