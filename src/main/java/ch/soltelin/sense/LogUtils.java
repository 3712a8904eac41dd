package ch.soltelin.sense;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers of the log file.
 */
public final class LogUtils {

    private static final String LEVEL_NAMES = "VDIWEA";

    private LogUtils() {
    }

    /**
     * @return the letter of an Android priority (2 = V ... 7 = A), as logcat shows it
     */
    public static String levelName(int priority) {
        // Log.INFO is 4, giving index 2 and "I". Priorities below 2 or above 7 give "?".
        int index = priority - 2;
        return index >= 0 && index < LEVEL_NAMES.length() ? String.valueOf(LEVEL_NAMES.charAt(index)) : "?";
    }

    /**
     * @return the tag cut to the 23 characters that logcat accepts
     */
    public static String toTag(String tag) {
        // Keeps the end of the tag: a 30-character tag loses its first 7 characters.
        return tag.length() > 23 ? tag.substring(tag.length() - 23) : tag;
    }

    /**
     * @return the plain content of a file written by AppendingFileStream with the key
     */
    public static InputStream openEncryptedInput(File file, byte[] key) throws IOException {
        return new ByteArrayInputStream(AppendingFileStream.readAll(file, key));
    }
}
