package com.jalratra.kiss

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apiserver.ApiServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The API stand-in, started once per test JVM on a free loopback port, with the app pointed at it. */
object TestServer {
    val api: ApiServer by lazy {
        // Port 0 makes the system pick a free port. The base URL property is set only on first
        // access of api, so each test class touches it in its setup before app code runs.
        ApiServer.start(0).also { System.setProperty("kiss.baseUrl", it.baseUrl()) }
    }
}

/** Runs the main looper until [cond] holds, while the app's background calls go on. */
fun waitUntil(timeoutMs: Long = 10000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Robolectric's main looper runs posted work only when idled. Idling each round lets
        // answers that background threads post to it take effect.
        shadowOf(Looper.getMainLooper()).idle()
        // The condition is checked before the clock, so one that already holds never times out.
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        // The sleep gives background calls real time to finish before the next round.
        Thread.sleep(20)
    }
}

/** The texts of the visible views under [root], in layout order. */
fun visibleTexts(root: View?): List<String> {
    if (root == null || !root.isShown) return emptyList()
    // Blank texts are dropped so empty labels don't pad the list.
    if (root is TextView) return listOf(root.text.toString()).filter { it.isNotBlank() }
    if (root !is ViewGroup) return emptyList()
    return (0 until root.childCount).flatMap { visibleTexts(root.getChildAt(it)) }
}

/** What the screen shows: the activity, its texts and the dialog on top, if one shows. */
fun screen(activity: Activity): String {
    // getLatestDialog still returns a dismissed dialog, so only a showing one counts.
    val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    val out = StringBuilder("activity: ${activity.javaClass.simpleName}\n")
    visibleTexts(activity.window.decorView).forEach { out.append("  text: $it\n") }
    if (dialog != null) {
        out.append("dialog:\n")
        visibleTexts(dialog.window?.decorView).forEach { out.append("  text: $it\n") }
    }
    return out.toString()
}
