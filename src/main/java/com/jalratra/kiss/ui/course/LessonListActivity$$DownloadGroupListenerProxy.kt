/*
 * Relays each group-download callback from the scheduler to the groupTask handler of the same
 * event on the LessonListActivity held in activity. setListener fills that field by casting the
 * receiver. Every callback dereferences activity with !!, so any event that arrives while activity
 * is still null throws NullPointerException. onTaskFail passes only the task on, so the exception
 * never reaches the activity.
 */
package com.jalratra.kiss.ui.course

import com.arialyy.aria.core.download.DownloadEntity
import com.arialyy.aria.core.download.DownloadGroupTask
import com.arialyy.aria.core.scheduler.AbsSchedulerListener

/**
 * 将下载组任务事件转发给 LessonListActivity，Aria 按类名查找此类
 */
class `LessonListActivity$$DownloadGroupListenerProxy` : AbsSchedulerListener<DownloadGroupTask, DownloadEntity>() {

    private var activity: LessonListActivity? = null

    override fun onTaskStart(task: DownloadGroupTask) {
        activity!!.groupTaskStart(task)
    }

    override fun onTaskFail(task: DownloadGroupTask?, e: Exception?) {
        activity!!.groupTaskFail(task)
    }

    override fun onTaskResume(task: DownloadGroupTask?) {
        activity!!.groupTaskResume(task)
    }

    override fun onTaskComplete(task: DownloadGroupTask) {
        activity!!.groupTaskComplete(task)
    }

    override fun onPre(task: DownloadGroupTask) {
        activity!!.groupTaskPre(task)
    }

    override fun onTaskRunning(task: DownloadGroupTask) {
        activity!!.groupTaskRunning(task)
    }

    override fun setListener(receiver: Any?) {
        // A receiver of any other type makes this cast throw ClassCastException, while a null
        // receiver just stores null.
        activity = receiver as LessonListActivity?
    }
}
