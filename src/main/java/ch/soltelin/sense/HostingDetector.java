package ch.soltelin.sense;

import android.content.Context;
import android.content.Intent;

/**
 * Tells whether an application hosts business applications (container mode).
 */
public final class HostingDetector {

    public static final String ACTION_START_APPLICATION = "ch.soltelin.sense.android.ACTION_START_APPLICATION";

    private HostingDetector() {
    }

    /**
     * @return whether the package declares activities started with ACTION_START_APPLICATION
     */
    public static boolean detectHosting(Context context, String packageName) {
        // setPackage limits the query to that one package, so activities of other applications
        // handling the same action are not counted.
        Intent intent = new Intent(ACTION_START_APPLICATION).setPackage(packageName);
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
