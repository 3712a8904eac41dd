package ch.soltelin.sense;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers over commons-io. The deletes are recursive and never throw.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean delete(File file) {
        return org.apache.commons.io.FileUtils.deleteQuietly(file);
    }

    public static boolean deleteRecursively(File file) {
        return delete(file);
    }

    public static boolean deleteDirectory(File directory) {
        return delete(directory);
    }

    public static void copy(InputStream in, File destination) throws IOException {
        org.apache.commons.io.FileUtils.copyInputStreamToFile(in, destination);
    }
}
