// Stand-in for Aria 3.x (not served): gives access to the live download config.
package com.arialyy.aria.core;

import com.arialyy.aria.core.download.DownloadConfig;

public class AriaManager {
    private final DownloadConfig downloadConfig;

    AriaManager(DownloadConfig downloadConfig) {
        this.downloadConfig = downloadConfig;
    }

    public DownloadConfig getDownloadConfig() {
        return downloadConfig;
    }
}
