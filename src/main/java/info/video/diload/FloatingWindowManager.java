/*
 * Lazily created singleton around the system WindowManager for adding, moving and removing overlay
 * views. Each operation catches any exception, prints it and reports success as a boolean instead
 * of throwing.
 */
package info.video.diload;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

public class FloatingWindowManager {

    private static FloatingWindowManager instance;

    private Context context;

    private WindowManager windowManager;

    /**
     * Only the first call's context is used, and later arguments are ignored. FloatingView passes
     * an application context here.
     */
    public static FloatingWindowManager getInstance(Context context) {
        if (instance == null){
            instance = new FloatingWindowManager(context);
        }
        return instance;
    }

    private FloatingWindowManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Returns false instead of throwing, for example when the view is already attached or overlay
     * permission is missing.
     */
    protected boolean addView(View view, WindowManager.LayoutParams params) {
        try {
            windowManager.addView(view, params);
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false if the view is not currently attached, which happens when a click and the
     * timer both remove it.
     */
    protected boolean removeView(View view) {
        try {
            windowManager.removeView(view);
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    protected boolean updateView(View view, WindowManager.LayoutParams params) {
        try {
            windowManager.updateViewLayout(view, params);
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
