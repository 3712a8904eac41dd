package ch.soltelin.sense;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Cuts a stream at a delimiter.
 */
public class DelimitedStreams {

    /**
     * Reads the stream up to and including the delimiter (or its end), one byte at a time so that
     * nothing after the delimiter is consumed, and returns what was read.
     */
    public static InputStream delimited(InputStream in, String delimiter) throws IOException {
        // The delimiter is matched as UTF-8 bytes, so a multi-byte character has to match byte for
        // byte.
        byte[] end = delimiter.getBytes(StandardCharsets.UTF_8);
        byte[] window = new byte[end.length];
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        int count = 0;
        int b;
        // Stops once the last end.length bytes read equal the delimiter, or at end of stream;
        // count keeps an unfilled window from matching.
        while (!(count >= end.length && Arrays.equals(window, end)) && (b = in.read()) != -1) {
            read.write(b);
            // Shift left by one; e.g. for "?>" the window goes "x?" then "?>".
            System.arraycopy(window, 1, window, 0, window.length - 1);
            window[window.length - 1] = (byte) b;
            count++;
        }
        return new ByteArrayInputStream(read.toByteArray());
    }
}
