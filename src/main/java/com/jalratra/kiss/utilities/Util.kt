/*
 * Asks the input method to show the keyboard for a given EditText as an implicit request, which
 * the system may decline.
 */
package com.jalratra.kiss.utilities

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object Util {
    fun showSoftInput(editText: EditText) {
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }
}
