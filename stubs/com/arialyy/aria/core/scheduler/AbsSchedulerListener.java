// Stand-in for Aria's task listener base (com.arialyy.aria.core.scheduler): the callbacks a generated
// `<Receiver>$$DownloadGroupListenerProxy` overrides, all called on the main thread.
package com.arialyy.aria.core.scheduler;

public abstract class AbsSchedulerListener<TASK, ENTITY> {
    public abstract void onPre(TASK task);

    public abstract void onTaskStart(TASK task);

    /** Never called here: stopped tasks are not resumed. */
    public abstract void onTaskResume(TASK task);

    public abstract void onTaskRunning(TASK task);

    public abstract void onTaskComplete(TASK task);

    public abstract void onTaskFail(TASK task, Exception e);

    /** Hands the proxy the registered receiver it forwards to. */
    public abstract void setListener(Object receiver);
}
