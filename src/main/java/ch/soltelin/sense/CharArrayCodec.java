package ch.soltelin.sense;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Encodes a password held as characters to UTF-8 bytes without making a String of it.
 */
public class CharArrayCodec {

    public static byte[] toBytes(char[] chars) {
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        // The encoder's backing array can be longer than the encoded bytes, so only position to
        // limit is copied.
        byte[] bytes = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        // The intermediate array is wiped so only the returned copy, owned by the caller, holds
        // the bytes.
        Arrays.fill(buffer.array(), (byte) 0);
        return bytes;
    }
}
