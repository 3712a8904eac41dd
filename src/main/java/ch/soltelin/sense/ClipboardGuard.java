/*
 * Keeps two separate clipboard contents and swaps them. blockClipboard stashes whatever the system
 * clipboard holds and puts back the clip last left there during a blocked phase; unblockClipboard
 * does the reverse. The blocked flag makes repeated calls in the same direction no-ops. On devices
 * where isStandardClipboard is false, both calls do nothing.
 */
package ch.soltelin.sense;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

public class ClipboardGuard {

    private final ClipboardManager clipboardManager;
    /**
     * Clipboard content saved when the blocked phase starts; unblockClipboard puts it back.
     */
    private ClipData clipBeforeBlock = null;
    /**
     * Content left on the clipboard during the blocked phase. It stays null until the first
     * unblock, so the first block puts an empty clip.
     */
    private ClipData clipBeforeUnblock = null;
    private final boolean enabled;
    private boolean blocked = false;

    public ClipboardGuard(Context context) {
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        enabled = ClipboardMenuUtils.isStandardClipboard(context);
    }

    public void blockClipboard() {
        if (!enabled)
            return;

        synchronized (this) {
            if (!blocked) {
                clipBeforeBlock = clipboardManager.getPrimaryClip();
                restoreClip(clipBeforeUnblock);
                blocked = true;
            }
        }
    }

    public void unblockClipboard() {
        if (!enabled)
            return;

        synchronized (this) {
            if (blocked) {
                clipBeforeUnblock = clipboardManager.getPrimaryClip();
                restoreClip(clipBeforeBlock);
                blocked = false;
            }
        }
    }

    /**
     * Synchronized like its callers; the lock is reentrant, so calling it from inside their blocks
     * does not deadlock. On Samsung devices it first writes 20 plain-text clips holding one to
     * twenty zero-width spaces, then the real one. A null clip becomes an empty plain-text clip,
     * so the previous content is still replaced.
     */
    private synchronized void restoreClip(ClipData clip) {
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            String dummyClip = "";
            for (int i = 0; i < 20; i++) {
                dummyClip += "\u200B";
                clipboardManager.setPrimaryClip(ClipData.newPlainText("", dummyClip));
            }
        }

        if (clip != null) {
            clipboardManager.setPrimaryClip(clip);
        } else {
            ClipData emptyClip = ClipData.newPlainText("", null);
            clipboardManager.setPrimaryClip(emptyClip);
        }
    }
}
