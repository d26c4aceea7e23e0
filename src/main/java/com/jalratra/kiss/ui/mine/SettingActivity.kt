/*
 * Settings screen that sends each row to its target: web pages for password change and feedback,
 * the about and delete-account screens, clearing the lesson cache and logging out after
 * confirmation. The cache size label is filled when the screen is created and filled again right
 * after each clear. The screen also closes itself when a logout event arrives on the bus.
 */
package com.jalratra.kiss.ui.mine

import android.content.Intent
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.jalratra.kiss.R
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.ui.BaseActivity
import com.jalratra.kiss.ui.WebActivity
import com.jalratra.kiss.utilities.CACHE_DIR_NAME
import com.jalratra.kiss.utilities.EventLogOut
import com.jalratra.kiss.utilities.FileUtil
import com.jalratra.kiss.utilities.createDialog
import com.jalratra.kiss.utilities.setThrottleClickListener
import com.ttsea.jrxbus2.Subscribe
import java.io.File

class SettingActivity : BaseActivity() {

    /**
     * These getters look the view up again on every access.
     */
    private val edit_password_layout: View get() = findViewById(R.id.edit_password_layout)
    private val feedback_layout: View get() = findViewById(R.id.feedback_layout)
    private val about_us: View get() = findViewById(R.id.about_us)
    private val cache_clear_layout: View get() = findViewById(R.id.cache_clear_layout)
    private val deleteAccount: View get() = findViewById(R.id.deleteAccount)
    private val logout_btn: View get() = findViewById(R.id.logout_btn)
    private val cache_size: TextView get() = findViewById(R.id.cache_size)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setToolBar("设置")
        edit_password_layout.setThrottleClickListener(View.OnClickListener {
            WebActivity.start(this, "https://api.app.example/h5/#/ModifyPassword", false, "修改密码", true)
        })
        feedback_layout.setThrottleClickListener(View.OnClickListener {
            WebActivity.start(this, "https://api.app.example/h5/#/FeedBack", false, "留言反馈", true)
        })
        about_us.setThrottleClickListener(View.OnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        })
        cache_clear_layout.setThrottleClickListener(View.OnClickListener {
            // Deletes the cache folder under the external cache directory, then recomputes the
            // size so the label shows what remains.
            FileUtil.deleteFile(File(externalCacheDir, CACHE_DIR_NAME))
            showCacheSize()
        })
        deleteAccount.setThrottleClickListener(View.OnClickListener {
            startActivity(Intent(this,DeleteAccountActivity::class.java))
        })
        logout_btn.setThrottleClickListener(View.OnClickListener {
            // Only the dialog's confirm listener logs the user out and closes the screen;
            // cancelling does nothing.
            createDialog(this@SettingActivity, "确定注销当前用户吗？",
                    DialogInterface.OnClickListener { dialog, which ->
                        UserManager.getInstance().logOut()
                        finish()
                    }).show()
        })
        showCacheSize()
    }

    // The downloaded lessons' folder, in M to the KB, so one lesson's few KB show.
    private fun showCacheSize() {
        // Walks the folder recursively and adds up the lengths of regular files only, so
        // directories add nothing.
        val bytes = File(externalCacheDir, CACHE_DIR_NAME).walk().filter { it.isFile }.sumOf { it.length() }
        // 1048576 is 1024 × 1024; for example 524288 bytes shows as "0.500M". The format uses the
        // default locale, so the decimal separator can differ.
        cache_size.text = String.format("%.3fM", bytes / 1048576.0)
    }


    /**
     * Receives EventLogOut events through the bus's Subscribe annotation and closes this screen.
     */
    @Subscribe
    fun onRxBusEvent(event: EventLogOut) = finish()
}
