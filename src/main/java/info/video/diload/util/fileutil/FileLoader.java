/*
 * Runs each fetch on a new background thread and reports back through a Handler. The listener's
 * onStart runs on the caller's thread, while onSuccess or onError run on the thread whose Looper
 * the Handler was created on. One shared instance owns that Handler. Each load pairs its own
 * listener with its outcome inside a Message, so concurrent loads keep their listeners apart.
 */
package info.video.diload.util.fileutil;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import info.video.diload.util.fileutil.callback.OnLoadListener;
import info.video.diload.util.fileutil.fetch.Fetcher;
import info.video.diload.util.fileutil.model.LoadResult;

import java.io.IOException;

public class FileLoader {
    private static FileLoader instance;
    // Delivers results from the worker thread: 1101 = error, 1102 = result. obj pairs the
    // listener given to that load with its error or result.
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Pair<OnLoadListener, Object> reply = (Pair<OnLoadListener, Object>) msg.obj;
            switch (msg.what) {
                case 1101:
                    reply.first.onError((Throwable) reply.second);
                    return;
                case 1102:
                    reply.first.onSuccess((LoadResult) reply.second);
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Creates the single instance lazily under a class lock. The Handler field is built at that
     * moment, so it binds to the Looper of the thread making this first call.
     */
    public static FileLoader getInstance() {
        synchronized (FileLoader.class) {
            if (instance == null) {
                instance = new FileLoader();
            }
        }
        return instance;
    }

    private FileLoader() {
    }

    /**
     * The lock covers only onStart and starting the thread; the fetch runs outside it, so several
     * loads can be in flight at once.
     */
    public synchronized void load(final String url, final OnLoadListener listener) {
        listener.onStart();
        new Thread() {
            public void run() {
                try {
                    LoadResult result = Fetcher.fetch(url);
                    sendResult(listener, result);
                } catch (IOException e) {
                    // Only IOException is caught here and routed to onError.
                    sendError(listener, e);
                }
            }
        }.start();
    }

    private void sendError(OnLoadListener listener, Throwable e) {
        // obtainMessage reuses a pooled Message already targeted at this Handler, so sendMessage
        // posts it to that Handler's thread.
        Message msg = handler.obtainMessage();
        msg.obj = Pair.create(listener, e);
        msg.what = 1101;
        handler.sendMessage(msg);
    }

    private void sendResult(OnLoadListener listener, LoadResult result) {
        Message msg = handler.obtainMessage();
        msg.obj = Pair.create(listener, result);
        msg.what = 1102;
        handler.sendMessage(msg);
    }
}
