/*
 * A thin wrapper over android.util.Log under one fixed tag, with errors passed to a pluggable
 * Printer.
 */
package info.video.diload.util.log;

import android.util.Log;

import java.util.Arrays;

public class Logger {
    private static final String TAG = "DILOAD";
    private static Printer printer;

    public static void d(Object... args) {
        // deepToString prints nested array contents: d("x", new int[]{1, 2}) logs "[x, [1, 2]]".
        Log.d(TAG, Arrays.deepToString(args));
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, Throwable e, String msg, Object... args) {
        // With no Printer set, errors are dropped and not written to Log.
        if (printer != null) {
            printer.error(tag, e, msg, args);
        }
    }

    public interface Printer {
        void error(String tag, Throwable e, String msg, Object... args);
    }
}
