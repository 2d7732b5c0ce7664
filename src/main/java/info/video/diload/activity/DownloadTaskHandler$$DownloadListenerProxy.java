/*
 * Forwards the download scheduler's task callbacks to a DownloadTaskHandler. Each scheduler event
 * becomes one handler method: running, start, wait, pre and complete go to the like-named methods,
 * and failure goes to the two-argument updateTask. setListener must run before any callback
 * arrives, because every callback dereferences the stored handler.
 */
package info.video.diload.activity;

import com.arialyy.aria.core.download.DownloadTask;
import com.arialyy.aria.core.inf.AbsNormalEntity;
import com.arialyy.aria.core.scheduler.AbsSchedulerListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class DownloadTaskHandler$$DownloadListenerProxy extends AbsSchedulerListener<DownloadTask, AbsNormalEntity> {

    /**
     * The per-event key filter. Nothing in this class ever puts entries into this private map, so
     * every lookup returns null and each callback always takes its else branch, forwarding every
     * task whatever its key.
     */
    private Map<String, Set<String>> keyMapping = new HashMap<>();

    /**
     * Stays null until setListener runs. Any callback that arrives before then throws a
     * NullPointerException.
     */
    private DownloadTaskHandler obj;

    @Override public void onTaskRunning(DownloadTask task) {
        Set<String> keys = keyMapping.get("running");
        if (keys != null) {
            if (keys.contains(task.getKey())) {
                obj.onRunning(task);
            }
        } else {
            obj.onRunning(task);
        }
    }

    @Override public void onTaskStart(DownloadTask task) {
        Set<String> keys = keyMapping.get("taskStart");
        if (keys != null) {
            if (keys.contains(task.getKey())) {
                obj.onStart(task);
            }
        } else {
            obj.onStart(task);
        }
    }

    @Override public void onWait(DownloadTask task) {
        Set<String> keys = keyMapping.get("onWait");
        if (keys != null) {
            if (keys.contains(task.getKey())) {
                obj.onWait(task);
            }
        } else {
            obj.onWait(task);
        }
    }

    @Override public void onPre(DownloadTask task) {
        Set<String> keys = keyMapping.get("onPre");
        if (keys != null) {
            if (keys.contains(task.getKey())) {
                obj.onPre(task);
            }
        } else {
            obj.onPre(task);
        }
    }

    @Override public void onTaskComplete(DownloadTask task) {
        Set<String> keys = keyMapping.get("taskComplete");
        if (keys != null) {
            if (keys.contains(task.getKey())) {
                obj.onComplete(task);
            }
        } else {
            obj.onComplete(task);
        }
    }

    /**
     * Failure is the only event that passes extra data on. The exception goes to the handler's
     * two-argument updateTask, which prints it.
     */
    @Override public void onTaskFail(DownloadTask task, Exception e) {
        Set<String> keys = keyMapping.get("onTaskFail");
        if (keys != null) {
            if (keys.contains(task.getKey())) {
                obj.updateTask(task, e);
            }
        } else {
            obj.updateTask(task, e);
        }
    }

    /**
     * The cast throws a ClassCastException if the object is not a DownloadTaskHandler.
     */
    @Override public void setListener(Object obj) {
        this.obj = (DownloadTaskHandler) obj;
    }
}
