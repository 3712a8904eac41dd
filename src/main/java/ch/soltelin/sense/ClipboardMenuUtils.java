/*
 * Classifies text-selection menu item ids for clipboard handling. isStandardClipboard reports
 * false when the device declares the cliptray system feature. isPasteAction uses it so that cut
 * and copy ids count only on a standard clipboard, while paste, paste-as-plain-text and select-all
 * ids count on every device.
 */
package ch.soltelin.sense;

import android.content.Context;
import android.os.Build;

public class ClipboardMenuUtils {

    public static boolean isStandardClipboard(Context ctx) {
        if (ctx.getPackageManager().hasSystemFeature("com.lge.software.cliptray"))
            return false;
        return true;
    }

    public static boolean isPasteAction(Context context, int id) {

        // An id of 0 is rejected first because getIdentifier returns 0 for names it cannot
        // resolve. Without this check, an item with id 0 would match every unresolved lookup in
        // the helpers below.
        if (id == 0)
            return false;

        if (id == android.R.id.paste)
            return true;

        // pasteAsPlainText exists from API 23, so the constant is only compared on those levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (id == android.R.id.pasteAsPlainText)
                return true;
        }

        if (isSelectAllAction(context, id))
            return true;

        if (id == android.R.id.cut)
            return isStandardClipboard(context);

        if (isCopyAction(context, id))
            return isStandardClipboard(context);

        // Default implementation
        return false;
    }

    private static boolean isCopyAction(Context context, int id) {

        if (id == android.R.id.copy)
            return true;

        // Besides the framework copy id, selection menus in web content use ids defined in other
        // packages. These are looked up by name at run time, and each lookup is repeated on every
        // call.
        int extId = context.getResources().getIdentifier("webviewchromium_select_action_menu_copy", "id", "android");
        if (id == extId)
            return true;

        extId = context.getResources().getIdentifier("select_action_menu_copy", "id", "com.google.android.webview");
        if (id == extId)
            return true;

        extId = context.getResources().getIdentifier("select_action_menu_copy", "id", "com.android.chrome");
        if (id == extId)
            return true;

        return false;
    }

    private static boolean isSelectAllAction(Context context, int id) {

        if (id == android.R.id.selectAll)
            return true;

        int extId = context.getResources().getIdentifier("webviewchromium_select_action_menu_select_all", "id", "android");
        if (id == extId)
            return true;

        extId = context.getResources().getIdentifier("select_action_menu_select_all", "id", "com.google.android.webview");
        if (id == extId)
            return true;

        extId = context.getResources().getIdentifier("select_action_menu_select_all", "id", "com.android.chrome");
        return (id == extId);
    }


}
