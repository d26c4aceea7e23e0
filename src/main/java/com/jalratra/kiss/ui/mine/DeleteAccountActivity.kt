/*
 * Account-cancel info screen: its button starts VerifyUserActivity for a result. Only the matching
 * request code with RESULT_OK closes this screen, so a cancelled verification returns here.
 */
package com.jalratra.kiss.ui.mine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.jalratra.kiss.R
import com.jalratra.kiss.ui.BaseActivity
import com.jalratra.kiss.utilities.setThrottleClickListener

/**
 * Tells what cancelling the account means and leads to VerifyUserActivity; closes once that
 * screen reports the account cancelled (RESULT_OK).
 */
class DeleteAccountActivity : BaseActivity() {

    /**
     * Request code that ties the returned result to the verify screen.
     */
    private val requestVerify = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account)
        setToolBar("注销账号")
        // Throttled so a double tap cannot start two verify screens.
        findViewById<TextView>(R.id.delete_btn).setThrottleClickListener(View.OnClickListener {
            startActivityForResult(Intent(this, VerifyUserActivity::class.java), requestVerify)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requestVerify && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }
}
