// Stand-in for Aria 3.x (not served): the download calls made on behalf of one object.
package com.arialyy.aria.core.download;

import com.arialyy.aria.core.scheduler.AbsSchedulerListener;

import java.util.List;

public class DownloadReceiver {
    private final Object obj;

    public DownloadReceiver(Object obj) {
        this.obj = obj;
    }

    public DownloadTarget load(String url) {
        return new DownloadTarget(url);
    }

    /** Registers the listener proxy made for the object's class; a class without one registers nothing. */
    @SuppressWarnings("unchecked")
    public void register() {
        AbsSchedulerListener<DownloadTask, ?> proxy;
        try {
            Class<?> proxyClass = Class.forName(obj.getClass().getName() + "$$DownloadListenerProxy",
                    true, obj.getClass().getClassLoader());
            proxy = (AbsSchedulerListener<DownloadTask, ?>) proxyClass.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create the listener proxy of " + obj.getClass(), e);
        }
        proxy.setListener(obj);
        Schedulers.register(obj, proxy);
    }

    public void unRegister() {
        Schedulers.unRegister(obj);
    }

    /** The stored tasks not complete, from this run or an earlier one. */
    public List<DownloadEntity> getAllNotCompletTask() {
        return DownloadEntity.findNotComplete();
    }
}
