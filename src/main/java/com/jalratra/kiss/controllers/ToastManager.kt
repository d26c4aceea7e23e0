package com.jalratra.kiss.controllers

import android.widget.Toast
import com.jalratra.kiss.APP

/**
 * One toast at a time: a new message replaces the one still showing.
 */
class ToastManager private constructor() {

    companion object {
        @JvmField
        val instance = ToastManager()

        fun getInstance(): ToastManager = instance
    }

    private var toast: Toast? = null

    fun showToast(msg: String?) {
        // Cancels the toast still showing, so messages never queue behind it.
        toast?.cancel()
        // Uses the application context.
        toast = Toast.makeText(APP.instance(), msg, Toast.LENGTH_SHORT).also { it.show() }
    }
}
