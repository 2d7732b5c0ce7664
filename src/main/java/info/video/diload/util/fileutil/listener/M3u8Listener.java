/*
 * Progress callbacks for M3u8Downloader, which posts onStart, onSpeed, onProgress and the final
 * call from its worker to the main thread.
 */
package info.video.diload.util.fileutil.listener;

public interface M3u8Listener {
    /** The playlist has loaded; called before the first segment. */
    void onStart();

    /** About once a second: the running count of bytes downloaded so far. */
    void onSpeed(long bytes);

    /** After each segment: that segment's size, the number of segments and how many are done. */
    void onProgress(long itemFileSize, int totalTs, int curTs);

    /**
     * Covers a failed playlist load, a folder that cannot be created, a failed segment or a failed
     * join; no onComplete follows.
     */
    void onError(Throwable e);

    /** The segments are joined into the save file. */
    void onComplete();
}
