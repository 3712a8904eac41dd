package ch.soltelin.sense;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the report files that CrashHandler writes.
 */
public class CrashReportFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        // Directories are excluded even if their name ends with the suffix.
        return file.isFile() && file.getName().endsWith(CrashHandler.EXTENSION);
    }
}
