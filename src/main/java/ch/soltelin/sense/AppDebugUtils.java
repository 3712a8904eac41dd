/*
 * Reports whether the app's manifest marks it debuggable by testing the FLAG_DEBUGGABLE bit.
 */
package ch.soltelin.sense;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * @exclude
 * 
 */
public final class AppDebugUtils {

    public static boolean isDebuggable(Context appContext) {
        return (0 != (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }
}
