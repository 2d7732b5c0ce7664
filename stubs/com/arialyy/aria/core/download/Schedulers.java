// Stand-in for Aria 3.x (not served): the live tasks, the slots they take and the listeners told of them.
package com.arialyy.aria.core.download;

import android.os.Handler;
import android.os.Looper;

import com.arialyy.aria.core.scheduler.AbsSchedulerListener;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Schedulers {
    static final int PRE = 0, WAIT = 1, START = 2, RUNNING = 3, COMPLETE = 4, FAIL = 5;

    /** Running and waiting tasks by URL, in the order they came. */
    private static final Map<String, DownloadTask> TASKS = new LinkedHashMap<>();
    private static final Map<Object, AbsSchedulerListener<DownloadTask, ?>> LISTENERS = new IdentityHashMap<>();

    private Schedulers() {
    }

    static synchronized void register(Object obj, AbsSchedulerListener<DownloadTask, ?> proxy) {
        LISTENERS.put(obj, proxy);
    }

    static synchronized void unRegister(Object obj) {
        LISTENERS.remove(obj);
    }

    /** Takes the task unless its URL has a live one: it runs if a slot is free, else it waits. */
    static synchronized void add(DownloadTask task) {
        if (TASKS.containsKey(task.getKey())) {
            return;
        }
        TASKS.put(task.getKey(), task);
        next();
        if (!task.launched) {
            task.entity.state = DownloadEntity.STATE_WAIT;
            task.entity.update();
            post(task, WAIT, null);
        }
    }

    /** Starts waiting tasks, oldest first, while slots are free. */
    static synchronized void next() {
        for (DownloadTask task : TASKS.values()) {
            if (running() >= DownloadConfig.instance.maxTaskNum) {
                return;
            }
            if (!task.launched) {
                launch(task);
            }
        }
    }

    private static int running() {
        int count = 0;
        for (DownloadTask task : TASKS.values()) {
            if (task.launched) {
                count++;
            }
        }
        return count;
    }

    private static void launch(DownloadTask task) {
        task.launched = true;
        Thread thread = new Thread(task::download, "Aria " + task.getKey());
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends the live task of the URL, if any; it reports nothing more and frees its slot. */
    static synchronized DownloadTask remove(String url) {
        DownloadTask task = TASKS.remove(url);
        if (task != null) {
            task.halt();
            next();
        }
        return task;
    }

    /** The task ended by itself: complete, or failed with e. Ignored if it was ended from outside. */
    static synchronized void finished(DownloadTask task, Exception e) {
        if (task.halted) {
            return;
        }
        TASKS.remove(task.getKey());
        task.entity.state = e == null ? DownloadEntity.STATE_COMPLETE : DownloadEntity.STATE_FAIL;
        task.entity.update();
        post(task, e == null ? COMPLETE : FAIL, e);
        next();
    }

    /** A new app: nothing the old one started runs or listens any more. */
    static synchronized void reset() {
        for (DownloadTask task : TASKS.values()) {
            task.halt();
        }
        TASKS.clear();
        LISTENERS.clear();
    }

    /** Tells every registered proxy on the main thread, unless the task was ended meanwhile. */
    static void post(DownloadTask task, int event, Exception e) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (task.halted) {
                return;
            }
            List<AbsSchedulerListener<DownloadTask, ?>> listeners;
            synchronized (Schedulers.class) {
                listeners = new ArrayList<>(LISTENERS.values());
            }
            for (AbsSchedulerListener<DownloadTask, ?> listener : listeners) {
                switch (event) {
                    case PRE:
                        listener.onPre(task);
                        break;
                    case WAIT:
                        listener.onWait(task);
                        break;
                    case START:
                        listener.onTaskStart(task);
                        break;
                    case RUNNING:
                        listener.onTaskRunning(task);
                        break;
                    case COMPLETE:
                        listener.onTaskComplete(task);
                        break;
                    default:
                        listener.onTaskFail(task, e);
                        break;
                }
            }
        });
    }
}
