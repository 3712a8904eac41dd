package ch.soltelin.sense;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

/**
 * Swaps the clipboard contents with replacement contents and
 * restores the original contents afterwards.
 * 
 */
public class ClipboardGuard {
    
    private ClipboardManager clipboardManager;
    
    /**
     * This flag is true between replaceClipboard and restoreClipboard. It guards both against
     * being called twice in a row.
     */
    private boolean clipboardSwapped = false;
    
    /**
     * replacementClip is null until the first restore, so the first swap clears the clipboard
     * instead of setting replacement data.
     */
    private ClipData savedClip = null, replacementClip = null;

    public ClipboardGuard(Context context) {
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public void replaceClipboard() {
        synchronized (this) {
            // Cannot swap the clipboard twice, the original
            // data pre-swap would be lost.
            if (clipboardSwapped) {
                return;
            }
            savedClip = clipboardManager.getPrimaryClip();
            setClipboardContent(replacementClip);
            clipboardSwapped = true;
        }
    }

    public void restoreClipboard() {
        synchronized (this) {
            if (!clipboardSwapped) {
                return;
            }
            // Whatever the user copied during the swap is kept and becomes the replacement for the
            // next swap.
            replacementClip = clipboardManager.getPrimaryClip();
            setClipboardContent(savedClip);
            clipboardSwapped = false;
        }
    }

    private synchronized void setClipboardContent(ClipData data) {
        /* On Samsung devices, arbitrary strings are set to the clipboard
         * before putting in the saved contents */
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            String nilString = "";
            // Twenty writes of growing length, from 1 to 20 zero-width spaces, so each entry
            // differs from the previous one.
            for (int i = 0; i < 20; i++) {
                // Set growing strings of zero width spaces instead of empty data
                nilString += "\u200B";
                clipboardManager.setPrimaryClip(ClipData.newPlainText("", nilString));
            }
        }
        if (data != null) {
            clipboardManager.setPrimaryClip(data);
        } else {
            // A null clip is represented by a plain-text clip with null text, because
            // setPrimaryClip is always given a ClipData.
            ClipData clipData = ClipData.newPlainText("", null);
            clipboardManager.setPrimaryClip(clipData);
        }
    }
}
