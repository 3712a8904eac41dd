package ch.soltelin.sense;

/**
 * String helpers: commons-lang3's StringUtils and a file-name check.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * A file name is invalid when it is empty or holds a path separator or a NUL character.
     */
    public static boolean isInvalidFileName(String name) {
        // Only '/' and NUL are rejected, so a backslash passes. isEmpty also treats null as
        // invalid.
        return isEmpty(name) || name.indexOf('/') >= 0 || name.indexOf('\0') >= 0;
    }
}
