package info.video.diload.util;

import android.app.Dialog;

/**
 * A helper that closes several dialogs at once and tolerates nulls and dialogs that are already
 * closed.
 */
public class DialogUtils {
    /**
     * Dismisses each of the dialogs that has been created and is showing.
     */
    public static void dismissDialogs(Dialog... dialogs) {
        // An empty argument list does nothing, and a null entry stands for a dialog that was never
        // built.
        for (Dialog dialog : dialogs) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
