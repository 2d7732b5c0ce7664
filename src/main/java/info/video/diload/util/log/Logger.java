package info.video.diload.util.log;

public class Logger {
    private static Printer printer;

    /**
     * Messages are dropped while no printer is set.
     */
    public static void error(String tag, Throwable e, String msg, Object... args) {
        if (printer != null) {
            printer.error(tag, e, msg, args);
        }
    }

    public interface Printer {
        void error(String tag, Throwable e, String msg, Object... args);
    }
}
