package ch.soltelin.sense;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers over commons-io. The delete is recursive and never throws.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Returns false when nothing was deleted, including when file is null.
     */
    public static boolean delete(File file) {
        return org.apache.commons.io.FileUtils.deleteQuietly(file);
    }

    /**
     * Parent directories are created, an existing file is overwritten, and in is closed.
     */
    public static void copy(InputStream in, File destination) throws IOException {
        org.apache.commons.io.FileUtils.copyInputStreamToFile(in, destination);
    }
}
