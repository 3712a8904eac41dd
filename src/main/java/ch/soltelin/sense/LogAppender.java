/*
 * Writes formatted log lines to an encrypted application.log file and can upload it. Until a
 * background thread derives the key and opens the stream, lines are queued in memory. The lock on
 * this instance guards logStream and pendingLogs, so log, setLogLevel, the report thread and
 * openLogStream never write to a stream that is being closed. Reporting closes the stream, reads
 * the file back with the same key, sends it, and then reopens the stream.
 */
package ch.soltelin.sense;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

public class LogAppender {


    private final Logger logger = LoggerFactory.getLogger(LogAppender.class);

    /**
     * Lines logged while no stream is open. openLogStream writes them before any newer line.
     */
    private final List<String> pendingLogs = new ArrayList<String>();
    private OutputStream logStream;
    private File logFile;
    private Context context;

    private byte[] encryptionKey;

    private int logLevel = Log.INFO;

    private boolean encryptionEnabled = false;

    public void log(String tag, int level, String message, Throwable throwable) {

        // Including callstack
        if (throwable != null) {
            // The stack trace is attached before the level check, so the Android log echo below
            // includes it as well.
            message += '\n' + Log.getStackTraceString(throwable);
        }

        if (isLoggable(level)) {
            // Each line holds the timestamp, process id, thread id, level name, tag and message.
            String logMsg = MessageFormatter.arrayFormat(
                    "{}  {}  {} {} {}: {}\n",
                    new Object[]{
                            new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date()),
                            Process.myPid(), Process.myTid(), LogUtils.levelName(level), tag,
                            message
                    }).getMessage();

            synchronized (this) {
                // With no open stream the line is queued rather than dropped, then flushed once
                // openLogStream runs.
                if (logStream != null) {
                    try {
                        logStream.write(logMsg.getBytes());
                        logStream.flush();
                    } catch (IOException e) {
                        Log.e("LogAppender", "Error while writing log in SENSE file", e);
                    }
                } else {
                    pendingLogs.add(logMsg);
                }
            }
        }

        // This echo depends only on the debuggable flag, not on isLoggable.
        if (encryptionEnabled) {
            Log.println(level, LogUtils.toTag(tag), message);
        }
    }

    public boolean isLoggable(int level) {
        return level >= logLevel;
    }

    public void init(Context context) {
        // The context and file are set only on the first call. Later calls just restart key
        // loading if no stream exists yet.
        if (this.context == null) {
            this.context = context;
            logFile = new File(context.getFilesDir(), "application.log");
        }

        if (logStream == null) {
            new KeyLoaderThread().start();
        }
    }

    public void setLogLevel(int level) {
        logLevel = level;
        // Levels up to Log.ASSERT (7) keep file logging on. Any higher value, such as 8, closes
        // the stream and deletes the file under the lock.
        if (logLevel <= Log.ASSERT) {
            if (logStream == null) {
                new KeyLoaderThread().start();
            }
        } else{
            logger.debug("Logging is disabled, deleting existing logs",level);
            synchronized (this) {
                IOUtils.closeQuietly(logStream);
                logStream = null;
                FileUtils.delete(logFile);
            }
        }
    }

    public void reportLogs(SenseSessionServiceImpl uploader, AndroidSession session) {
        new ReportThread(uploader, session).start();
    }

    class KeyLoaderThread extends Thread {

        private KeyLoaderThread() {
        }

        @Override
        public void run() {
            // Set on the key thread, so until it runs the Android log echo stays off.
            encryptionEnabled = DebuggableCheck.isDebuggable(context);

            try {
                encryptionKey = deriveKey();
            } catch (Exception error) {
                logger.error("Error while retrieving encryption key for logging file.", error);
                // Returning here leaves logStream null, so lines keep piling up in pendingLogs.
                return;
            }

            openLogStream();
        }

        private byte[] deriveKey() {
            KeychainStore keychainStore = new KeychainFileStorage(context);
            // The password is the package name followed by the device UUID, with a fixed one-byte
            // salt and 20000 iterations, so each run on the same device derives the same key.
            return PasswordKdf.pbkdf2((
                    context.getPackageName() +
                            keychainStore.getDeviceUuid().toString()).toCharArray(), new byte[]{0}, 20000);
        }
    }

    class ReportThread extends Thread {

        private final SenseSessionServiceImpl uploader;
        private final SessionManager recipient;

        public ReportThread(SenseSessionServiceImpl uploader, SessionManager recipient) {
            this.uploader = uploader;
            this.recipient = recipient;
        }

        @Override
        public void run() {
            logger.debug("Reporting logs...");

            InputStream inputStream;
            try {
                if (!logFile.exists()) {
                    logger.debug("Logs file doesn't exist, nothing to report");
                    return;
                }

                // Closing under the lock makes log() queue lines instead of writing into the file
                // while it is being read.
                synchronized (LogAppender.this) {
                    if (logStream != null) {
                        IOUtils.closeQuietly(logStream);
                        logStream = null;
                    }
                }
                inputStream = LogUtils.openEncryptedInput(logFile, encryptionKey);
            } catch (IOException error) {
                logger.error("Error while retrieving logs", error);
                // destroy log file
                FileUtils.delete(logFile);

                // After a failed read the file is deleted and a fresh stream is opened, so logging
                // resumes with an empty file.
                openLogStream();
                return;
            }

            try {
                uploader.sendLogs(recipient, inputStream);
                logger.debug("Previous logs were correctly reported to the server");
                // destroy log file
                FileUtils.delete(logFile);
            } catch (IOException error) {
                // On a failed upload the file is kept, and the stream reopened below appends to it
                // for a later report.
                logger.error("Error while reporting logs. Logs will be reported within the next session establishment", error);
            }

            openLogStream();
        }
    }

    private void openLogStream() {
        try {
            // The queued lines are written to the new stream before it is published, so they keep
            // their order ahead of later lines. If opening fails, the file is deleted and
            // logStream stays null.
            OutputStream newLogger = new AppendingFileStream(logFile, encryptionKey, true, true);

            synchronized (this) {
                for (String logMsg : pendingLogs) {
                    newLogger.write(logMsg.getBytes());
                }
                newLogger.flush();
                pendingLogs.clear();

                logStream = newLogger;
            }

        } catch (IOException e) {
            Log.e("LogAppender", "Error while loading log file in append mode. Existing file will be deleted", e);
            FileUtils.delete(logFile);
        }
    }
}
