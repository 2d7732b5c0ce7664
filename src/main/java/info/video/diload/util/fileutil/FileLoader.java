package info.video.diload.util.fileutil;

import android.os.Handler;
import android.os.Message;

import info.video.diload.util.fileutil.callback.OnLoadListener;
import info.video.diload.util.fileutil.fetch.Fetcher;
import info.video.diload.util.fileutil.model.LoadResult;

import java.io.IOException;

public class FileLoader {
    private static FileLoader instance;
    private OnLoadListener listener;
    // Delivers results from the worker thread: 1101 = error, 1102 = result
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1101:
                    // listener holds whichever listener was passed to the latest load, so an
                    // earlier request's result goes to that listener.
                    listener.onError((Throwable) msg.obj);
                    return;
                case 1102:
                    listener.onSuccess((LoadResult) msg.obj);
                    return;
                default:
                    return;
            }
        }
    };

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
     * onStart runs on the calling thread. Each call starts a new thread, and only an IOException
     * from the fetch reaches onError.
     */
    public synchronized void load(final String url, OnLoadListener listener) {
        this.listener = listener;
        listener.onStart();
        new Thread() {
            public void run() {
                try {
                    LoadResult result = Fetcher.fetch(url);
                    sendResult(result);
                } catch (IOException e) {
                    sendError(e);
                }
            }
        }.start();
    }

    private void sendError(Throwable e) {
        Message msg = handler.obtainMessage();
        msg.obj = e;
        msg.what = 1101;
        handler.sendMessage(msg);
    }

    private void sendResult(LoadResult result) {
        Message msg = handler.obtainMessage();
        msg.obj = result;
        msg.what = 1102;
        handler.sendMessage(msg);
    }
}
