package ch.soltelin.sense;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers under their 001 names.
 */
public class StreamUtils extends IoUtils {

    public static byte[] readFully(InputStream in) throws IOException {
        return toByteArray(in);
    }
}
