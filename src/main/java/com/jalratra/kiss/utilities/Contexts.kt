/*
 * UI helpers gathered in one object, with top-level wrappers so callers can write
 * showLongToast(ctx, msg) or ctx.showLongToast(msg). The @JvmName annotations give the extension
 * and plain versions distinct JVM names, since both compile to static methods with the same
 * parameters. The helpers cover long toasts, tap throttling, keyboard hiding, a permission dialog,
 * dp rounding and status-bar height.
 */
package com.jalratra.kiss.utilities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/**
 * Small UI helpers; the top-level functions below are the same helpers in extension form.
 */
object Contexts {

    /** A second tap within this time is ignored. */
    private const val THROTTLE_MS = 1000L

    fun showLongToast(ctx: Context, msg: String) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
    }

    fun setThrottleClickListener(view: View, clickListener: View.OnClickListener) {
        // Starts one interval in the past so the first tap always passes, even soon after boot
        // when elapsedRealtime is near 0.
        var last = -THROTTLE_MS
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // Each view keeps its own last time in this closure. For example, taps at 5000 and
            // 5600 ms run once, and a tap at 6000 runs again.
            if (now - last >= THROTTLE_MS) {
                last = now
                clickListener.onClick(it)
            }
        }
    }

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Falls back to the decor view when nothing has focus, so there is always a window token.
        val view = activity.currentFocus ?: activity.window.decorView
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Tells that a permission is missing and offers the app's settings screen. */
    fun goSettingDialog(ctx: Context) {
        AlertDialog.Builder(ctx)
            .setTitle("提示")
            .setMessage("缺少必要的权限，请到设置中开启")
            .setPositiveButton("去设置") { _, _ -> PackageUtil.gotoAppSetting(ctx) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Adds 0.5 before truncating, to round to the nearest pixel; for example 3 dp at density 1.5
     * gives 4.5 + 0.5, which is 5.
     */
    fun dip(ctx: Context, dp: Float): Int = (dp * ctx.resources.displayMetrics.density + 0.5f).toInt()
}

fun showLongToast(ctx: Context, msg: String) = Contexts.showLongToast(ctx, msg)

@JvmName("showLongToastExt")
fun Context.showLongToast(msg: String) = Contexts.showLongToast(this, msg)

fun setThrottleClickListener(view: View, clickListener: View.OnClickListener) =
    Contexts.setThrottleClickListener(view, clickListener)

@JvmName("setThrottleClickListenerExt")
fun View.setThrottleClickListener(clickListener: View.OnClickListener) =
    Contexts.setThrottleClickListener(this, clickListener)

fun goSettingDialog(ctx: Context) = Contexts.goSettingDialog(ctx)

fun Activity.goSettingDialog() = Contexts.goSettingDialog(this)

fun dip(ctx: Context, dp: Float): Int = Contexts.dip(ctx, dp)

fun getStatusBarHeight(ctx: Context): Int {
    // Looks up the platform dimen by name; returns 0 when the resource is absent.
    val id = ctx.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) ctx.resources.getDimensionPixelSize(id) else 0
}

/** A confirm dialog (not yet shown): OK runs [listener], Cancel closes it. */
fun createDialog(ctx: Context, msg: String, listener: DialogInterface.OnClickListener): AlertDialog =
    AlertDialog.Builder(ctx)
        .setMessage(msg)
        .setPositiveButton("确定", listener)
        .setNegativeButton("取消", null)
        .create()

fun Activity.createDialog(msg: String, listener: DialogInterface.OnClickListener): AlertDialog =
    createDialog(this, msg, listener)
