package info.video.diload.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Writes plain text to the system clipboard through the ClipboardManager of a context: either a
 * given string or an empty one that replaces a copied link.
 */
public class ClipboardHelper {
    /**
     * Uses the application kept by DownloadUtil.init, so calling this before init dereferences
     * null and throws.
     */
    public static void copyToClipboard(String text) {
        // A null label is passed, so only the text is meaningful to readers of the clip.
        getClipboard(DownloadUtil.getApplication()).setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * Leaves an empty text on the clipboard, so a copied link is not offered again.
     */
    public static void clearClipboard(Context context) {
        getClipboard(context).setPrimaryClip(ClipData.newPlainText(null, ""));
    }

    private static ClipboardManager getClipboard(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
