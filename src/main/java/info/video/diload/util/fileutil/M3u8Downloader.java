/*
 * Downloads an HLS video. FileLoader loads the playlist and hands back its segment addresses. A
 * new worker thread then fetches each segment into a numbered .ts file under dir/id, joins those
 * files in order into the save file, deletes the temporary folder and reports one final result.
 * All calls made from the worker reach the listener through the main looper. setSaveFile must be
 * called before download, and the byte counter and speed clock are instance fields that the copy
 * loop updates across all segments.
 */
package info.video.diload.util.fileutil;

import android.os.Handler;
import android.os.Looper;

import info.video.diload.util.fileutil.callback.OnLoadListener;
import info.video.diload.util.fileutil.listener.M3u8Listener;
import info.video.diload.util.fileutil.model.LoadResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class M3u8Downloader {
    private final String dir;
    /**
     * Names the temporary subfolder under dir, so two downloaders sharing a dir need different ids
     * or they would write and delete the same files.
     */
    private final int id;
    /**
     * If this is never set, opening the output fails only after every segment has downloaded, and
     * the listener then gets onError.
     */
    private String saveFile;
    // Listener calls go to the main thread, since the callers touch views
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Running total of segment bytes, which feeds onSpeed; bytes copied while joining are not
     * counted.
     */
    private long bytes;
    private long lastSpeedTime;

    public M3u8Downloader(String dir, int id) {
        this.dir = dir;
        this.id = id;
    }

    public M3u8Downloader setSaveFile(String path) {
        this.saveFile = path;
        return this;
    }

    /**
     * Loads the playlist, then downloads its segments in order on a worker thread into dir/id and
     * joins them into the save file. A playlist that can't be loaded reaches onError without onStart.
     */
    public void download(String url, final M3u8Listener listener) {
        // The loader's own onStart is left empty because listener.onStart is posted later from the
        // worker, once the folder exists.
        FileLoader.getInstance().load(url, new OnLoadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(final LoadResult result) {
                // A fresh thread per download keeps the blocking HTTP and file work off whichever
                // thread delivers onSuccess.
                new Thread() {
                    public void run() {
                        downloadAll(result.getTsList(), listener);
                    }
                }.start();
            }

            @Override
            public void onError(Throwable e) {
                listener.onError(e);
            }
        });
    }

    private void downloadAll(List<String> tsList, final M3u8Listener listener) {
        // For dir "/cache" and id 7 the segments go to "/cache/7/0.ts", "/cache/7/1.ts" and so on.
        File tsDir = new File(dir, String.valueOf(id));
        Exception error = null;
        try {
            // A folder that cannot be created skips onStart and goes straight to onError.
            if (!tsDir.isDirectory() && !tsDir.mkdirs()) {
                throw new IOException("Cannot create " + tsDir);
            }
            handler.post(listener::onStart);
            final int total = tsList.size();
            // Starts the one-second speed window at the first segment rather than at construction.
            lastSpeedTime = System.currentTimeMillis();
            for (int i = 0; i < total; i++) {
                File ts = new File(tsDir, i + ".ts");
                downloadTs(tsList.get(i), ts, listener);
                // The size and count are copied into finals before posting, because the lambda
                // runs later on the main thread.
                final long size = ts.length();
                final int cur = i + 1;
                // With 10 segments, finishing the third posts onProgress(size of 2.ts, 10, 3).
                handler.post(() -> listener.onProgress(size, total, cur));
            }

            // Joining starts only after every segment has succeeded; a failed segment throws out
            // of the loop before the save file is opened.
            OutputStream out = new FileOutputStream(saveFile);
            try {
                for (int i = 0; i < total; i++) {
                    InputStream in = new FileInputStream(new File(tsDir, i + ".ts"));
                    try {
                        // A null listener keeps the join out of the speed count.
                        copy(in, out, null);
                    } finally {
                        in.close();
                    }
                }
            } finally {
                out.close();
            }
        } catch (Exception e) {
            error = e;
        }
        // Cleanup runs on success and on failure alike, so no partial segments stay behind; the
        // folder delete succeeds only once it is empty.
        File[] files = tsDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        tsDir.delete();
        final Exception e = error;
        // Posts exactly one of onComplete or onError for each run.
        handler.post(() -> {
            if (e == null) {
                listener.onComplete();
            } else {
                listener.onError(e);
            }
        });
    }

    private void downloadTs(String url, File ts, M3u8Listener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection does not follow a redirect that switches between http and https, so
        // such a segment ends with a 3xx code and an IOException.
        conn.setInstanceFollowRedirects(true);
        // One segment stalling for 15 seconds fails the whole download.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            int code = conn.getResponseCode();
            // Any code other than 200, including 206, counts as a failure.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(ts);
            try {
                copy(in, out, listener);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Copies in to out; with a listener, counts the bytes and reports them about once a second. */
    private void copy(InputStream in, OutputStream out, final M3u8Listener listener) throws IOException {
        // Reads up to 8192 bytes at a time and writes exactly the count each read returned.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            if (listener != null) {
                bytes += len;
                long now = System.currentTimeMillis();
                // A report goes out only on a read that crosses the one-second mark, so a stream
                // that stays silent for several seconds reports nothing until its next read.
                if (now - lastSpeedTime >= 1000) {
                    lastSpeedTime = now;
                    final long count = bytes;
                    // Sends the cumulative total rather than a rate; the receiver derives speed
                    // from the change between calls.
                    handler.post(() -> listener.onSpeed(count));
                }
            }
        }
    }
}
