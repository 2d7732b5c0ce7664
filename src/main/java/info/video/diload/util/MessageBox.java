/*
 * A builder around Snackbar. make binds a view or an activity's content root, the setters collect
 * text, duration and an optional action, and one of three show methods picks a fixed background
 * colour. The static current field is shared by every instance, so dismiss() closes only the one
 * shown last; earlier ones run to their own timeout.
 */
package info.video.diload.util;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * A Snackbar with a plain, success or error look. Only the latest one is kept, so dismiss() can
 * close it.
 */
public class MessageBox {
    /**
     * Points at the last Snackbar shown by any MessageBox, or null after dismiss().
     */
    private static Snackbar current;
    private final View view;
    /**
     * Defaults to empty so show() works without setText.
     */
    private String text = "";
    private int duration = Snackbar.LENGTH_SHORT;
    private String actionText;
    private View.OnClickListener action;

    private MessageBox(View view) {
        this.view = view;
    }

    public static MessageBox make(View view) {
        return new MessageBox(view);
    }

    public static MessageBox make(Activity activity) {
        // Anchors on the activity's content root so callers need no view of their own.
        return new MessageBox(activity.findViewById(android.R.id.content));
    }

    public MessageBox setText(String text) {
        this.text = text;
        return this;
    }

    public MessageBox setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public MessageBox setAction(String actionText, View.OnClickListener action) {
        this.actionText = actionText;
        this.action = action;
        return this;
    }

    public void show() {
        // show, showSuccess and showError differ only in the background colour passed here.
        show(Color.parseColor("#323232"));
    }

    public void showSuccess() {
        show(Color.parseColor("#2E7D32"));
    }

    public void showError() {
        show(Color.parseColor("#C62828"));
    }

    private void show(int background) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        snackbar.getView().setBackgroundColor(background);
        // The action is applied only when its text is set; a listener given with null text is
        // ignored.
        if (actionText != null) {
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.setAction(actionText, action);
        }
        // current is replaced before showing, so a dismiss() triggered by this display finds this
        // Snackbar.
        current = snackbar;
        snackbar.show();
    }

    public static void dismiss() {
        if (current != null) {
            current.dismiss();
            // Cleared so that a second dismiss() does nothing.
            current = null;
        }
    }
}
