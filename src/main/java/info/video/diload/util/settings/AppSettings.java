/*
 * Stores download settings and a running download count as ints in the "config" preferences. Keys
 * never written read back as 3 tasks, 3 threads, speed 0 and count 0.
 */
package info.video.diload.util.settings;

import info.video.diload.util.PrefsHelper;

public class AppSettings {
    /**
     * Fetches the helper on every call instead of caching it.
     */
    private static PrefsHelper getPrefs() {
        return PrefsHelper.getInstance("config");
    }

    public static void setTaskNum(int num) {
        getPrefs().put("TASK_NUM", num);
    }

    public static int getTaskNum() {
        return getPrefs().getInt("TASK_NUM", 3);
    }

    public static void setThreadNum(int num) {
        getPrefs().put("THREAD_NUM", num);
    }

    public static int getThreadNum() {
        return getPrefs().getInt("THREAD_NUM", 3);
    }

    public static void setDownloadSpeed(int speed) {
        getPrefs().put("DOWNLOAD_SPEED", speed);
    }

    public static int getDownloadSpeed() {
        return getPrefs().getInt("DOWNLOAD_SPEED", 0);
    }

    /**
     * Reads the current count and stores it plus one, so a never-set count of 0 becomes 1.
     */
    public static void incrementDownloadCount() {
        getPrefs().put("DOWNLOAD_COUNT", getDownloadCount() + 1);
    }

    public static int getDownloadCount() {
        return getPrefs().getInt("DOWNLOAD_COUNT", 0);
    }
}
