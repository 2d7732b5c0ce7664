// Stand-in for Aria 3.x (not served): what can be done with the download of one URL.
package com.arialyy.aria.core.download;

import com.arialyy.aria.orm.DbEntity;

import java.io.File;
import java.io.IOException;

public class DownloadTarget {
    private final String url;
    private String filePath;
    private boolean force;

    DownloadTarget(String url) {
        this.url = url;
    }

    /** The file is named by setFilePath, so this changes nothing here. */
    public DownloadTarget useServerFileName(boolean use) {
        return this;
    }

    /** force: replace a file or record already at the path. */
    public DownloadTarget setFilePath(String filePath, boolean force) {
        this.filePath = filePath;
        this.force = force;
        return this;
    }

    /** Records the task and runs it, or lets it wait for a free slot. */
    public void start() {
        File file = new File(filePath);
        DownloadTask task = new DownloadTask(new DownloadEntity(url, filePath));
        if (!force && file.exists()) {
            task.entity.state = DownloadEntity.STATE_FAIL;
            Schedulers.post(task, Schedulers.FAIL, new IOException(filePath + " exists"));
            return;
        }
        Schedulers.remove(url);
        file.delete();
        task.partFile().delete();
        task.entity.save();
        Schedulers.add(task);
    }

    /** Ends the transfer; the partial file and the record stay, stopped. */
    public void stop() {
        DownloadTask task = Schedulers.remove(url);
        if (task != null) {
            task.entity.state = DownloadEntity.STATE_STOP;
            task.entity.currentProgress = task.partFile().length();
            task.entity.update();
        }
    }

    /** Continues the stored task from the length of its partial file. */
    public void resume() {
        DownloadEntity entity = DownloadEntity.find(url);
        if (entity != null) {
            Schedulers.add(new DownloadTask(entity));
        }
    }

    /** Ends the transfer and drops the record and the partial file. */
    public void cancel() {
        Schedulers.remove(url);
        DownloadEntity entity = DownloadEntity.find(url);
        if (entity != null) {
            new DownloadTask(entity).partFile().delete();
        }
        DbEntity.deleteData(DownloadEntity.class, "url=?", url);
    }
}
