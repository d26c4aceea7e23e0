/*
 * Application entry point: it stores itself in a static field so that APP.instance() works
 * anywhere after onCreate. It then sets up the user manager, size utilities, Stetho and the
 * logger. Finally it feeds each activity start and stop into ActivityManager's counter.
 */
package com.jalratra.kiss

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.facebook.stetho.Stetho
import com.jalratra.kiss.controllers.ActivityManager
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.utilities.SizeUtils
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

class APP : Application() {

    companion object {
        /**
         * lateinit: calling instance() before onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var app: APP

        fun instance(): APP = app
    }

    override fun onCreate() {
        super.onCreate()
        // Set before the init calls below, so any of them that reach the context through
        // instance() find it ready.
        app = this
        UserManager.init()
        SizeUtils.init(this)
        Stetho.initializeWithDefaults(this)
        // Clearing first leaves exactly one AndroidLogAdapter, so each Logger call prints once.
        Logger.clearLogAdapters()
        Logger.addLogAdapter(AndroidLogAdapter())
        // Counts started activities, so ActivityManager.isForeground() is true while one is visible.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                ActivityManager.instance.startedCount++
            }

            override fun onActivityStopped(activity: Activity) {
                ActivityManager.instance.startedCount--
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
