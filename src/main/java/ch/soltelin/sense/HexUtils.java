/*
 * Converts bytes to and from lower-case hex through commons-codec; for example, the bytes 0x0f,
 * 0xa0 encode to 0fa0.
 */
package ch.soltelin.sense;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Lower-case hexadecimal encoding.
 */
public class HexUtils {

    public static String encode(byte[] data) {
        return Hex.encodeHexString(data);
    }

    public static char[] toHexChars(byte[] data) {
        return Hex.encodeHex(data);
    }

    /**
     * @throws IllegalArgumentException if the text is not hexadecimal
     */
    public static byte[] decode(String hex) {
        try {
            return Hex.decodeHex(hex);
        } catch (DecoderException e) {
            // Odd-length or non-hex input is reported as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
