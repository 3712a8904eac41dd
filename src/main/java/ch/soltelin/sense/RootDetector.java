package ch.soltelin.sense;

import android.os.Build;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class RootDetector {

    private static Logger log = LoggerFactory.getLogger(RootDetector.class);

    /**
     * Check for any indication that device is rooted
     * 
     * @return true if any of the detection mechanisims are positive
     *         false if none of the detection mechanisims are positive
     */
    public static boolean isDeviceRooted() {
        // The checks run from cheapest to most expensive, and the first positive result returns,
        // so su is only run when the first two checks fail.
        if (RootDetector.hasTestKeys()) {
            return true;
        }

        if (RootDetector.hasSuperuserApk()) {
            return true;
        }

        if (RootDetector.hasSuBinary()) {
            return true;
        }
        return false;
    }

    /**
     * Uses Build.TAGS to determine whether device is signed with test or release keys.
     * Rooted devies are usually signed with test signatures
     * @return true if contains test-keys
     *         false if contains release-keys
     */
    public static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        // Build.TAGS may be null on some builds, so it is null-checked before contains.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        return false;
    }

    /**
     * Checks /system/app folder for Superuser.apk
     * 
     * @return true if it exists
     *         false if it does not exist
     */
    public static boolean hasSuperuserApk() {
        File file = new File("/system/app/Superuser.apk");
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Tries to execute the su command
     * @return true if it could be executed
     *         false if not
     */
    public static boolean hasSuBinary() {
        String line = null;
        ArrayList<String> log = new ArrayList<String>();
        Process process;

        // Execute the command
        try {
            // A running su shell ends its output once its input is closed. The output is read until
            // end of stream, then the process is destroyed.
            process = Runtime.getRuntime().exec("su");
        } catch (IOException e) {
            return false;
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            process.getOutputStream().close();
            while ((line = in.readLine()) != null) {
                log.add(line);
            }
        } catch (IOException e) {
            // Read errors are ignored, the command could be executed
        }
        process.destroy();

        // log is always non-null here, so any su that starts yields true, whatever its output.
        if (log != null) {
            return true;
        }
        return false;

    }

}
