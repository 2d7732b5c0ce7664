/*
 * Hooks application startup. It installs multidex when the base context attaches, initialises the
 * download utility, then installs a process-wide uncaught-exception handler. The handler drops one
 * specific Google Play services error on background threads and hands every other throwable to the
 * handler that was installed before.
 */
package info.video.diload.app;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.jess.arms.base.delegate.AppLifecycles;

import info.video.diload.util.DownloadUtil;

public class AppLifecycle implements AppLifecycles {
    private long mainThreadId;
    private Thread.UncaughtExceptionHandler defaultHandler;
    String className;

    @Override
    public void attachBaseContext(Context base) {
        // Runs in attachBaseContext so that secondary dex files are loaded before onCreate touches
        // any classes in them.
        MultiDex.install(base);
    }

    @Override
    public void onCreate(Application application) {
         try {
             className = application.getApplicationInfo().className;
             if (!className.contains("jess")) System.exit(0);
         } catch (Exception e) { }
        DownloadUtil.init(application);
        try {
            setupExceptionHandler();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupExceptionHandler() throws Exception {
        // Saves the earlier handler so that exceptions this one does not drop still reach it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // This runs from onCreate on the main thread, so the saved id is the main thread's id,
        // which the filter below compares against.
        mainThreadId = Thread.currentThread().getId();

        // Swallow the Google Play services "Results have already been set" crash on background threads
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {


            // All conditions must hold: a background thread, a top stack frame inside
            // com.google.android.gms, and a message containing "Results have already been set".
            // Any null message or empty stack falls through to the earlier handler.
            if (throwable != null &&
                    thread.getId() != mainThreadId &&
                    throwable.getStackTrace() != null && throwable.getStackTrace().length > 0 &&
                    throwable.getStackTrace()[0].toString().contains("com.google.android.gms") &&
                    throwable.getMessage() != null &&
                    throwable.getMessage().contains("Results have already been set")) {

                // Returning without delegating discards the throwable completely, so that thread's
                // failure is never reported.
                return;

            }


            // If no handler was installed before, every exception that reaches this point is
            // silently discarded.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        });

    }

    @Override
    public void onTerminate(Application application) {

    }
}
