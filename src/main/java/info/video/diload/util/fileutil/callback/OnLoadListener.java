/*
 * Callbacks for one playlist load: a start signal, the parsed LoadResult, or the failure.
 */
package info.video.diload.util.fileutil.callback;

import info.video.diload.util.fileutil.model.LoadResult;

public interface OnLoadListener {
    void onStart();

    void onSuccess(LoadResult result);

    void onError(Throwable e);
}
