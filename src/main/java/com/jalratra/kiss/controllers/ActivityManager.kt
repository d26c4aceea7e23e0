/*
 * Holds one process-wide registry of open activities plus a started-activity counter; exit()
 * finishes each registered activity and empties the list.
 */
package com.jalratra.kiss.controllers

import android.app.Activity

/**
 * Keeps the screens that BaseActivity registers; APP counts the started ones.
 */
class ActivityManager private constructor() {

    companion object {
        @JvmField
        val instance = ActivityManager()

        fun getInstance(): ActivityManager = instance
    }

    private val activities = mutableListOf<Activity>()
    /**
     * APP raises it on each start and lowers it on each stop; isForeground reads it.
     */
    internal var startedCount = 0

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    fun isExist(clazz: Class<*>): Boolean = activities.any { it.javaClass == clazz }

    fun isForeground(): Boolean = startedCount > 0

    fun exit() {
        // Iterates a copy, so removals triggered while finishing cannot disturb the loop.
        activities.toList().forEach { it.finish() }
        activities.clear()
    }
}
