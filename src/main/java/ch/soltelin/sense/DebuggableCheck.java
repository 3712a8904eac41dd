package ch.soltelin.sense;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Class to check whether the used manifest is debuggable or not
 *
 */
public final class DebuggableCheck {
    /**
     * Checks if the application can be debugged or not. It is debuggable when the flags of
     * applicationInfo object are bounded with FLAG_DEBUGGABLE object.
     *
     * @param context Context of the Android application
     * @return true if can be debugged or false if can not be debugged.
     */
    public static boolean isDebuggable(Context context) {
        // Reads the manifest debuggable flag of the running app.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
