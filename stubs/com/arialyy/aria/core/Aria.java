// Stand-in for Aria 3.x (not served): the entry point of the downloader.
package com.arialyy.aria.core;

import android.content.Context;

import com.arialyy.aria.core.download.DownloadConfig;
import com.arialyy.aria.core.download.DownloadReceiver;

public final class Aria {

    private Aria() {
    }

    /** Any object may ask; the first Context handed over opens the record store and the config. */
    public static DownloadReceiver download(Object obj) {
        if (obj instanceof Context) {
            DownloadConfig.get((Context) obj);
        }
        return new DownloadReceiver(obj);
    }

    public static AriaManager get(Context context) {
        return new AriaManager(DownloadConfig.get(context));
    }
}
