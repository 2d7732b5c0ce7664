// Stand-in for Aria 3.x (not served): the downloader's live settings, kept across app restarts.
package com.arialyy.aria.core.download;

import android.content.Context;
import android.content.SharedPreferences;

public class DownloadConfig {
    /** Set once a Context came, which any stored task needs. */
    static volatile DownloadConfig instance;

    private final Context context;
    private final SharedPreferences prefs;
    volatile int maxTaskNum;
    volatile int threadNum;
    volatile int maxSpeed;

    private DownloadConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("aria_config", Context.MODE_PRIVATE);
        maxTaskNum = prefs.getInt("maxTaskNum", 3);
        threadNum = prefs.getInt("threadNum", 3);
        maxSpeed = prefs.getInt("maxSpeed", 0);
    }

    /**
     * The config of the app the context belongs to. A new application (the app started again)
     * ends what the old one left running and opens the store afresh.
     */
    public static synchronized DownloadConfig get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            Schedulers.reset();
            DownloadEntity.open(app);
            instance = new DownloadConfig(app);
        }
        return instance;
    }

    public void setMaxTaskNum(int maxTaskNum) {
        this.maxTaskNum = maxTaskNum;
        prefs.edit().putInt("maxTaskNum", maxTaskNum).apply();
        // A higher limit lets waiting tasks start now.
        Schedulers.next();
    }

    public void setThreadNum(int threadNum) {
        // The count is only stored. Each task in this stub downloads over one connection, unlike
        // Aria, which splits a download across that many threads.
        this.threadNum = threadNum;
        prefs.edit().putInt("threadNum", threadNum).apply();
    }

    /** In KB/s, 0 for no limit. */
    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
        prefs.edit().putInt("maxSpeed", maxSpeed).apply();
    }
}
