package ch.soltelin.sense;

import java.io.InputStream;

/**
 * Decodes the Base64 text read from the stream: commons-codec's Base64InputStream.
 */
public class Base64InputStream extends org.apache.commons.codec.binary.Base64InputStream {

    public Base64InputStream(InputStream in) {
        super(in);
    }
}
