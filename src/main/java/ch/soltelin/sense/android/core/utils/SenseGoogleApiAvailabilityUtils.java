package ch.soltelin.sense.android.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Tells whether push notifications through Google Cloud Messaging can be used.
 */
public final class SenseGoogleApiAvailabilityUtils {

    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private SenseGoogleApiAvailabilityUtils() {
    }

    /**
     * @return whether the Google Cloud Messaging API is on the application's class path
     */
    public static boolean isGoogleCloudMessagingAvailable() {
        try {
            // Checks only that the class is on the class path. This says nothing about whether
            // Play services are installed on the device. Class.forName also initializes the class.
            Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * @return whether Google Play services are installed and enabled on the device
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            // An installed but disabled package gives false, as does a missing one. The installed
            // version is not checked.
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
