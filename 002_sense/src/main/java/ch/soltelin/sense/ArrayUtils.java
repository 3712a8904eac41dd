package ch.soltelin.sense;

/**
 * Array helpers: commons-lang3's ArrayUtils under the names the SDK calls.
 */
public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {

    public static <T> T[] append(T[] array, T element) {
        return add(array, element);
    }

    public static byte[] append(byte[] array, byte element) {
        return add(array, element);
    }

    public static boolean isNullOrEmpty(Object[] array) {
        return isEmpty(array);
    }

    public static byte[] copy(byte[] array) {
        return clone(array);
    }

    public static byte[] copyOf(byte[] array) {
        return clone(array);
    }

    public static byte[] copyRange(byte[] array, int from, int to) {
        return subarray(array, from, to);
    }

    public static byte[] removeAt(byte[] array, int index) {
        return remove(array, index);
    }

    public static byte[] insertAt(byte[] array, int index, byte element) {
        return insert(index, array, element);
    }

    public static byte[] a(byte[] array, int index) {
        return removeAt(array, index);
    }

    public static byte[] a(byte[] array, int index, byte element) {
        return insertAt(array, index, element);
    }
}
