package ch.soltelin.sense;

import android.util.Log;

import ch.soltelin.sense.common.enums.LoggingLevel;

/**
 * Maps the logging level of the session context to an Android log priority.
 */
public final class LogLevelMapper {

    private LogLevelMapper() {
    }

    /**
     * @return the Android priority; DISABLED gives one above ASSERT, which lets nothing through
     */
    public static int toLogLevel(LoggingLevel level) {
        // A null level throws NullPointerException here.
        switch (level) {
            case TRACE:
                return Log.VERBOSE;
            case DEBUG:
                return Log.DEBUG;
            case INFO:
                return Log.INFO;
            case WARN:
                return Log.WARN;
            case ERROR:
                return Log.ERROR;
            default:
                // DISABLED and any unlisted level land here, and setLogLevel then closes and
                // deletes the log file.
                return Log.ASSERT + 1;
        }
    }
}
