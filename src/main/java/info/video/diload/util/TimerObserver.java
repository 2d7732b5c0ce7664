/*
 * Lets subscribers implement only onNext; as a DisposableObserver it can be disposed to stop
 * receiving items.
 */
package info.video.diload.util;

import io.reactivex.observers.DisposableObserver;

/**
 * An observer that callers extend with onNext; errors and completion are ignored unless
 * overridden.
 */
public abstract class TimerObserver<T> extends DisposableObserver<T> {
    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
