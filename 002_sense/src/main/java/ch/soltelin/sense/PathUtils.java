package ch.soltelin.sense;

/**
 * Path helpers: commons-io's FilenameUtils under the names the SDK calls.
 */
public class PathUtils extends org.apache.commons.io.FilenameUtils {

    public static String canonicalize(String path) {
        return normalize(path);
    }

    public static String canonicalPath(String path) {
        return normalize(path);
    }

    public static String normalizePath(String path) {
        return normalize(path);
    }

    public static String getFileName(String path) {
        return getName(path);
    }

    public static String normalizeSeparators(String path) {
        return separatorsToSystem(path);
    }
}
