/*
 * Shows the app's about screen: it sets the toolbar title and a version label taken from
 * PackageUtil, then wires three throttled click targets. One opens the system dialer with the
 * number shown in the phone_number view. The other two open WebActivity on fixed agreement pages,
 * each with its own title.
 */
package com.jalratra.kiss.ui.mine

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.jalratra.kiss.R
import com.jalratra.kiss.ui.BaseActivity
import com.jalratra.kiss.ui.WebActivity
import com.jalratra.kiss.utilities.PackageUtil
import com.jalratra.kiss.utilities.setThrottleClickListener

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setToolBar("关于我们")
        // The label is a fixed prefix, then "v", then the version name, so a version name of 1.2.0
        // shows as "版本:v1.2.0".
        findViewById<TextView>(R.id.version).text = "版本:v${PackageUtil.getVersionName(this)}"
        val callPhone = findViewById<FrameLayout>(R.id.service_phone)
        callPhone.setThrottleClickListener(View.OnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            // The number is read from the TextView at click time, so changing that layout text
            // changes what is dialed. ACTION_DIAL only fills in the dialer and does not place the
            // call.
            intent.data = Uri.parse("tel:" + findViewById<TextView>(R.id.phone_number).text)
            startActivity(intent)
        })

        val userPrivacyService = findViewById<FrameLayout>(R.id.user_private_service)
        userPrivacyService.setThrottleClickListener(View.OnClickListener {
            WebActivity.start(
                this,
                "https://company.example/agreement/privacy_policy.html",
                false,
                "用户隐私协议",
                true
            )
        })

        val serviceUse = findViewById<FrameLayout>(R.id.service_use)
        serviceUse.setThrottleClickListener(View.OnClickListener {
            WebActivity.start(
                this,
                "https://company.example/agreement/service_agreement.html",
                false,
                "服务使用协议",
                true
            )
        })
    }


}
