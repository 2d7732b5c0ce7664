// Stand-in for Aria 3.x (not served): base of the generated listener proxies.
package com.arialyy.aria.core.scheduler;

/** Every callback does nothing here; a proxy overrides the ones its listener handles. */
public abstract class AbsSchedulerListener<TASK, ENTITY> {

    public void onPre(TASK task) {
    }

    public void onWait(TASK task) {
    }

    public void onTaskStart(TASK task) {
    }

    public void onTaskRunning(TASK task) {
    }

    public void onTaskComplete(TASK task) {
    }

    public void onTaskFail(TASK task, Exception e) {
    }

    public void setListener(Object obj) {
    }
}
