package com.jalratra.kiss

import com.jalratra.kiss.ui.LauncherActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start under Robolectric, its host: the API stand-in on a loopback port, then
 * LauncherActivity with APP, printing what the screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        println("API stand-in at ${TestServer.api.baseUrl()}")
        // setup() takes the activity through create, start, resume and visible.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Stops at the first dialog shown or when the launcher finishes, whichever comes first.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true || launcher.isFinishing }
        println(screen(launcher))
    }
}
