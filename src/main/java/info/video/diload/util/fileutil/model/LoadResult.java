/*
 * Wraps the segment address list that Fetcher builds and M3u8Downloader walks by index.
 */
package info.video.diload.util.fileutil.model;

import java.util.List;

public class LoadResult {
    // Absolute segment addresses, in playlist order
    private final List<String> tsList;

    /**
     * Keeps the caller's list itself, so later changes to that list show through.
     */
    public LoadResult(List<String> tsList) {
        this.tsList = tsList;
    }

    public List<String> getTsList() {
        return tsList;
    }
}
