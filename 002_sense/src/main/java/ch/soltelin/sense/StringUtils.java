package ch.soltelin.sense;

/**
 * String helpers: commons-lang3's StringUtils under the names the SDK calls.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    public static boolean isEqual(String a, String b) {
        return equals(a, b);
    }

    public static boolean equalsNullSafe(String a, String b) {
        return equals(a, b);
    }

    public static boolean isSameUsername(String a, String b) {
        return equals(a, b);
    }

    public static String removePrefix(String str, String prefix) {
        return removeStart(str, prefix);
    }

    public static int indexOfNth(String str, String searchStr, int ordinal) {
        return ordinalIndexOf(str, searchStr, ordinal);
    }

    /**
     * A file name is invalid when it is empty or holds a path separator or a NUL character.
     */
    public static boolean isInvalidFileName(String name) {
        return isEmpty(name) || name.indexOf('/') >= 0 || name.indexOf('\0') >= 0;
    }
}
