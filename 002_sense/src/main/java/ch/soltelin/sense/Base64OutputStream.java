package ch.soltelin.sense;

import java.io.OutputStream;

/**
 * Encodes (or decodes) what is written to Base64: commons-codec's Base64OutputStream.
 */
public class Base64OutputStream extends org.apache.commons.codec.binary.Base64OutputStream {

    public Base64OutputStream(OutputStream out, boolean doEncode, int lineLength, byte[] lineSeparator) {
        super(out, doEncode, lineLength, lineSeparator);
    }
}
