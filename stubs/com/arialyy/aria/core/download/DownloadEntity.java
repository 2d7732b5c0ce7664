// Stand-in for Aria 3.x (not served): the stored record of one download, keyed by its URL.
package com.arialyy.aria.core.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.arialyy.aria.core.inf.AbsNormalEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadEntity extends AbsNormalEntity {
    public static final int STATE_FAIL = 0;
    public static final int STATE_COMPLETE = 1;
    public static final int STATE_STOP = 2;
    public static final int STATE_WAIT = 3;
    public static final int STATE_RUNNING = 4;
    public static final int STATE_PRE = 5;

    private static final String TABLE = "DownloadEntity";

    private final String url;
    private final String downloadPath;
    volatile long fileSize;
    volatile long currentProgress;
    volatile int state = STATE_WAIT;

    DownloadEntity(String url, String downloadPath) {
        this.url = url;
        this.downloadPath = downloadPath;
    }

    public String getUrl() {
        return url;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public String getFileName() {
        return new File(downloadPath).getName();
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getCurrentProgress() {
        return currentProgress;
    }

    public int getPercent() {
        return fileSize > 0 ? (int) (currentProgress * 100 / fileSize) : 0;
    }

    public String getConvertFileSize() {
        return formatSize(fileSize);
    }

    /** "512 B", "1.5 KB", "1.5 MB", "1.5 GB". */
    static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int unit = Math.min(3, (63 - Long.numberOfLeadingZeros(bytes)) / 10);
        return String.format(Locale.US, "%.1f %cB", bytes / Math.pow(1024, unit), "KMG".charAt(unit - 1));
    }

    static void open(Context context) {
        openStore(context);
    }

    /** Stores this record in place of any with the same URL or path. */
    void save() {
        db().delete(TABLE, "url=? OR downloadPath=?", new String[]{url, downloadPath});
        ContentValues values = values();
        values.put("url", url);
        values.put("downloadPath", downloadPath);
        db().insert(TABLE, null, values);
    }

    void update() {
        db().update(TABLE, values(), "url=?", new String[]{url});
    }

    private ContentValues values() {
        ContentValues values = new ContentValues();
        values.put("fileSize", fileSize);
        values.put("currentProgress", currentProgress);
        values.put("state", state);
        return values;
    }

    static DownloadEntity find(String url) {
        List<DownloadEntity> found = query("url=?", url);
        return found.isEmpty() ? null : found.get(0);
    }

    static List<DownloadEntity> findNotComplete() {
        return query("state<>?", String.valueOf(STATE_COMPLETE));
    }

    private static List<DownloadEntity> query(String where, String... args) {
        List<DownloadEntity> list = new ArrayList<>();
        Cursor c = db().query(TABLE, new String[]{"url", "downloadPath", "fileSize", "currentProgress", "state"},
                where, args, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                DownloadEntity entity = new DownloadEntity(c.getString(0), c.getString(1));
                entity.fileSize = c.getLong(2);
                entity.currentProgress = c.getLong(3);
                entity.state = c.getInt(4);
                list.add(entity);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
