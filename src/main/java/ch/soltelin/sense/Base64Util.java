package ch.soltelin.sense;

/**
 * Standard Base64 with padding and no line breaks; null in gives null out.
 */
public class Base64Util {

    public static String encode(byte[] data) {
        // Produces one unbroken line, so the text fits in an XML attribute or a column.
        return org.apache.commons.codec.binary.Base64.encodeBase64String(data);
    }

    public static byte[] decode(String data) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(data);
    }
}
