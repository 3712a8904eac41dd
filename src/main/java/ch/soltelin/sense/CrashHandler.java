/*
 * Installed as an uncaught-exception handler, it writes a plain-text report for each crash into
 * the application's private crash_reports directory. It then passes the same thread and throwable
 * to the handler it replaced. The report holds the time, package and version, device, storage,
 * memory, network state, thread name and stack trace. Each file is named by the current
 * milliseconds plus EXTENSION, which CrashReportFilter uses to find the reports.
 */
package ch.soltelin.sense;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Writes a report of each uncaught exception into the crash_reports directory, to be sent at the
 * next online login, then hands the exception on to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    static final String EXTENSION = ".crash";

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // Any failure to write, checked or runtime, is only logged, so the previous handler is
        // still called.
        try {
            File reports = context.getDir("crash_reports", Context.MODE_PRIVATE);
            try (OutputStream out = new FileOutputStream(new File(reports, System.currentTimeMillis() + EXTENSION))) {
                out.write(report(thread, error).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            Log.e("CrashHandler", "Crash report not written", e);
        }
        // Without a previous handler the exception ends here.
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }

    private String report(Thread thread, Throwable error) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that can't be looked up is reported with version unknown rather than
            // failing the report.
            version = "unknown";
        }
        return "date: " + new Date() + "\n"
                + "package: " + context.getPackageName() + " " + version + "\n"
                + "device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "\n"
                + "storage: " + DeviceInfo.getAvailableStorageBytes() + " of " + DeviceInfo.getTotalStorageBytes() + " bytes free\n"
                + "memory: " + DeviceInfo.getMemoryInfo(context).availMem + " bytes free\n"
                + "network connected: " + DeviceInfo.isNetworkConnected(context) + "\n"
                + "thread: " + thread.getName() + "\n\n"
                + Log.getStackTraceString(error);
    }
}
