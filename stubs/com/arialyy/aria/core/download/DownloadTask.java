// Stand-in for Aria 3.x (not served): one download, run on its own thread over HttpURLConnection.
package com.arialyy.aria.core.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask {
    final DownloadEntity entity;
    boolean launched;
    volatile boolean halted;
    private volatile HttpURLConnection connection;
    private volatile long speed;

    DownloadTask(DownloadEntity entity) {
        this.entity = entity;
    }

    public String getKey() {
        return entity.getUrl();
    }

    public int getState() {
        return entity.state;
    }

    public int getPercent() {
        return entity.getPercent();
    }

    public String getConvertSpeed() {
        return DownloadEntity.formatSize(speed) + "/s";
    }

    public String getConvertFileSize() {
        return entity.getConvertFileSize();
    }

    public DownloadEntity getDownloadEntity() {
        return entity;
    }

    public String getDownloadPath() {
        return entity.getDownloadPath();
    }

    /** The transfer writes here and renames it to the download path once complete. */
    File partFile() {
        return new File(entity.getDownloadPath() + ".part");
    }

    void halt() {
        halted = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    /** Runs on the task's own thread. Only one task at a time writes a given file. */
    void download() {
        synchronized (entity.getDownloadPath().intern()) {
            if (halted) {
                return;
            }
            try {
                transfer();
                Schedulers.finished(this, null);
            } catch (Exception e) {
                Schedulers.finished(this, e);
            }
        }
    }

    private void transfer() throws IOException, InterruptedException {
        entity.state = DownloadEntity.STATE_PRE;
        Schedulers.post(this, Schedulers.PRE, null);
        File file = partFile();
        // A new task's file was deleted by start(); a resumed one continues the partial file.
        long from = file.length();
        HttpURLConnection c = (HttpURLConnection) new URL(getKey()).openConnection();
        connection = c;
        try {
            c.setInstanceFollowRedirects(true);
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            if (from > 0) {
                c.setRequestProperty("Range", "bytes=" + from + "-");
            }
            int code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                from = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " for " + getKey());
            }
            String length = c.getHeaderField("Content-Length");
            entity.fileSize = length == null ? 0 : from + Long.parseLong(length.trim());
            entity.currentProgress = from;
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(file, from > 0);
            try {
                if (halted) {
                    return;
                }
                entity.state = DownloadEntity.STATE_RUNNING;
                entity.update();
                Schedulers.post(this, Schedulers.START, null);
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            c.disconnect();
        }
        if (!halted && entity.fileSize > 0 && entity.currentProgress < entity.fileSize) {
            throw new IOException("Connection closed at " + entity.currentProgress + " of " + entity.fileSize + " bytes");
        }
        if (entity.fileSize == 0) {
            entity.fileSize = entity.currentProgress;
        }
        if (!halted && !file.renameTo(new File(entity.getDownloadPath()))) {
            throw new IOException("Cannot rename " + file);
        }
    }

    /** Copies until the end or a halt, within the max speed, reporting about once a second. */
    private void copy(InputStream in, OutputStream out) throws IOException, InterruptedException {
        byte[] buffer = new byte[8192];
        long windowStart = System.currentTimeMillis();
        long windowBytes = 0;
        while (!halted) {
            long maxBytes = DownloadConfig.instance.maxSpeed * 1024L;
            // Under a low limit a read takes at most one second's worth, so the sleeps stay short.
            int n = in.read(buffer, 0, maxBytes > 0 && maxBytes < buffer.length ? (int) maxBytes : buffer.length);
            if (n == -1) {
                break;
            }
            out.write(buffer, 0, n);
            entity.currentProgress += n;
            windowBytes += n;
            if (maxBytes > 0) {
                long due = windowBytes * 1000 / maxBytes - (System.currentTimeMillis() - windowStart);
                if (due > 0) {
                    Thread.sleep(due);
                }
            }
            long elapsed = System.currentTimeMillis() - windowStart;
            if (elapsed >= 1000 && !halted) {
                speed = windowBytes * 1000 / elapsed;
                entity.update();
                Schedulers.post(this, Schedulers.RUNNING, null);
                windowStart = System.currentTimeMillis();
                windowBytes = 0;
            }
        }
    }
}
