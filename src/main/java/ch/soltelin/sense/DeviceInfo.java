/*
 * Provides static probes of the device. It reports free and total bytes of the data partition from
 * StatFs, memory figures from ActivityManager, and whether an active network is connected or
 * connecting. isDeviceRooted runs three checks in a fixed order (the test-keys build tag, the
 * Superuser.apk file, then launching su) and stops at the first that answers true.
 */
package ch.soltelin.sense;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInfo {
    private static Logger log = LoggerFactory.getLogger(DeviceInfo.class);

    public static long getAvailableStorageBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize, availableBlocks;
        // The long getters exist from API 18; older levels use the int getters, whose values are
        // widened because the locals are long. The product is therefore computed in long:
        // 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000, beyond the int maximum.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        return blockSize * availableBlocks;
    }

    public static long getTotalStorageBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize, totalBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
        }
        return blockSize * totalBlocks;
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager actvityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        actvityManager.getMemoryInfo(mi);
        return mi;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo yields null when no network is active, which counts as not
        // connected.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static boolean isDeviceRooted() {
        log.trace("Check if device is rooted");
        // The cheap property and file checks come first, so a su process is started only when both
        // found nothing.
        if (hasTestKeys()) {
            log.trace("Device is rooted, test-keys found in the build tag");
            return true;
        }

        if (hasSuperuserApk()) {
            log.trace("Device is rooted, Superuser.apk found in /system/app/Superuser.apk");
            return true;
        }

        if (hasSuCommand()) {
            log.trace("Device is rooted, su command executed");
            return true;
        }

        log.trace("Device is not rooted");
        return false;
    }

    /**
     * Check if existing a test-keys tag inside Build.TAGS var means that could be a rooted device
     *
     * @return boolean
     */
    public static boolean hasTestKeys() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        return false;
    }

    /**
     * Check if /system/app/Superuser.apk exits means that could be a rooted device
     *
     * @return boolean
     */
    public static boolean hasSuperuserApk() {
        File file = new File("/system/app/Superuser.apk");
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * This is a final check that is using the command "su" from superuser. If the command is correclty executed means that could
     * be a rooted device
     *
     * @return boolean
     */
    public static boolean hasSuCommand() {
        Process process = null;
        BufferedReader in = null;
        ArrayList<String> test = new ArrayList<String>();
        try {
            // If su cannot be started, the IOException ends the check with false.
            process = Runtime.getRuntime().exec("su");
        } catch (IOException e) {
            return false;
        }

        in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            // Closing su's input gives it end of input, so it can exit and the read loop below
            // reaches end of stream instead of waiting.
            process.getOutputStream().close();
            String line = null;
            while ((line = in.readLine()) != null) {
                test.add(line);
            }
        } catch (IOException ignored) {
        }
        process.destroy();

        if (test != null)
            return true;

        return false;
    }

}
