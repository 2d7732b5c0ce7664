/*
 * A holder filled by Gson, whose only value, video, is the direct address to download.
 */
package info.video.diload.model;

/**
 * The backend's answer: the address of the video behind a link.
 */
public class VideoInfo {
    private String video;

    public String getVideo() {
        return video;
    }
}
