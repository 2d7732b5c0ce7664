// Stand-in for the MVPArms framework (not served): binds a stream to an activity's lifetime.
package com.jess.arms.utils;

import com.jess.arms.base.BaseActivity;

import io.reactivex.ObservableTransformer;

public final class RxLifecycleUtils {
    private RxLifecycleUtils() {
    }

    /** Ends the stream (onComplete) when the activity is destroyed. */
    public static <T> ObservableTransformer<T, T> bindToLifecycle(BaseActivity activity) {
        // This always ends at destroy, whereas RxLifecycle ends at the event matching the
        // subscription time.
        return upstream -> upstream.takeUntil(activity.destroyEvent());
    }
}
