package com.jalratra.kiss.ui

import com.jalratra.kiss.TestServer
import com.jalratra.kiss.screen
import com.jalratra.kiss.waitUntil
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    @Before
    fun server() {
        TestServer.api
    }

    @Test
    fun firstLaunchShowsThePrivacyDialog() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val shown = screen(launcher)
        assertTrue(shown, shown.contains("隐私政策"))
        assertTrue(shown, shown.contains("同意"))
    }
}
