/*
 * Receives the download callbacks that the listener proxy forwards. Each one funnels into a
 * single-argument updateTask to refresh the display.
 */
package info.video.diload.activity;

import com.arialyy.aria.core.download.DownloadTask;

import info.video.diload.BaseActivity;
import info.video.diload.util.DownloadUtil;
import info.video.diload.util.settings.AppSettings;

public class DownloadTaskHandler extends BaseActivity {
    protected void onRunning(DownloadTask task) {
        updateTask(task);
    }

    void onComplete(DownloadTask task) {
        // The download count is incremented before the file is opened, so it still rises if
        // openFile fails.
        AppSettings.incrementDownloadCount();
        updateTask(task);
        DownloadUtil.openFile(this, task.getDownloadPath());
    }

    void onPre(DownloadTask task) {
        updateTask(task);
    }

    void onWait(DownloadTask task) {
        updateTask(task);
    }

    void onStart(DownloadTask task) {
        updateTask(task);
    }

    /**
     * Needs e to be non-null, otherwise printStackTrace throws before the task is refreshed.
     */
    void updateTask(DownloadTask task, Exception e) {
        e.printStackTrace();
        updateTask(task);
    }
}
