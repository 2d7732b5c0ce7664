package info.video.diload.api;

import info.video.diload.model.VideoInfo;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The app's backend: finds the video address behind a share link.
 */
public interface VideoApi {
    /** GET video?url=<link>; 200 gives {"video": address}, 406 gives {"msg": reason}. */
    @GET("video")
    Observable<VideoInfo> getVideoInfo(@Query("url") String url);
}
