package com.jalratra.kiss.ui.course

import com.arialyy.aria.core.download.DownloadEntity
import com.arialyy.aria.core.download.DownloadGroupTask
import com.arialyy.aria.core.scheduler.AbsSchedulerListener

/**
 * 将下载组任务事件转发给 LessonListActivity，Aria 按类名查找此类
 */
class `LessonListActivity$$DownloadGroupListenerProxy` : AbsSchedulerListener<DownloadGroupTask, DownloadEntity>() {

    /**
     * Set by Aria through setListener. Each callback force-unwraps it and throws if an event
     * arrives before registration.
     */
    private var obj: LessonListActivity? = null

    override fun onTaskStart(task: DownloadGroupTask) {
        obj!!.groupTaskStart(task)
    }

    override fun onTaskFail(task: DownloadGroupTask?, e: Exception?) {
        obj!!.groupTaskFail(task)
    }

    override fun onTaskResume(task: DownloadGroupTask?) {
        obj!!.groupTaskResume(task)
    }

    override fun onTaskComplete(task: DownloadGroupTask) {
        obj!!.groupTaskComplete(task)
    }

    override fun onPre(task: DownloadGroupTask) {
        obj!!.groupTaskPre(task)
    }

    override fun onTaskRunning(task: DownloadGroupTask) {
        obj!!.groupTaskRunning(task)
    }

    override fun setListener(o: Any?) {
        // A non-null object that is not a LessonListActivity fails this cast with a
        // ClassCastException.
        obj = o as LessonListActivity?
    }
}
