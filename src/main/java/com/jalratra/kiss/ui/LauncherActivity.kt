/*
 * First screen on start. It fetches the privacy-policy version and then either shows a consent
 * dialog that cannot be cancelled or moves straight on, depending on that version and on whether
 * this is the first launch. The persisted isFirstLauncher flag is read when deciding on the dialog
 * and again in startAc, which clears it and sends the first launch to GuideActivity and later ones
 * to MainActivity. The dialog's agree button sets agreedServices and calls startAc, while cancel
 * exits through ActivityManager.
 */
package com.jalratra.kiss.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.jalratra.kiss.R
import com.jalratra.kiss.controllers.ActivityManager
import com.jalratra.kiss.controllers.Preference
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.core.NormalObserver
import com.jalratra.kiss.core.ioMain
import com.jalratra.kiss.model.PrivacyVersionResp
import com.jalratra.kiss.service.UserService
import com.jalratra.kiss.ui.main.MainActivity
import com.jalratra.kiss.utilities.SizeUtils

class LauncherActivity : BaseActivity() {

    /**
     * Delegated to Preference under the key "isFirstLauncher" with default true, so it reads true
     * until startAc writes false.
     */
    var isFirstLauncher by Preference("isFirstLauncher", true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        getPrivacyVersion()
    }

    /**
     * Clearing the flag before navigating means the guide appears on one launch only, and finish()
     * keeps the launcher out of the back stack.
     */
    private fun startAc() {
        val intent: Intent
        if (isFirstLauncher) {
            isFirstLauncher = false
            intent = Intent(this, GuideActivity::class.java)
        } else {
            intent = Intent(this, MainActivity::class.java)
        }
        startActivity(intent)
        finish()
    }

    private fun getPrivacyVersion() {
        UserService.getPrivacy().compose(ioMain(this))
            .subscribe(object : NormalObserver<PrivacyVersionResp>() {
                // The first launch shows the dialog whatever the version. Later launches skip it
                // only when the version converts to 113, and otherwise the dialog appears again.
                // Null data, or an exception from the conversion (caught and printed), leaves the
                // launcher on screen without navigating.
                override fun onSuccess(data: PrivacyVersionResp?, code: Int, msg: String?, tag: Any?) {
                    try {
                        if (data != null) {
                            if (isFirstLauncher) {
                                showServicesDialog()
                            } else {
                                if (113 == data.version.toInt()) {
                                    startAc()
                                } else {
                                    showServicesDialog()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    private fun showServicesDialog() {
        // The window is configured and given its custom layout only after show().
        // setCancelable(false) stops Back and outside taps from dismissing it, so one of the two
        // buttons must be pressed.
        val dialog = AlertDialog.Builder(this, R.style.LightDialog).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        if (window != null) {
            // With MATCH_PARENT width, the 47.5dp padding on each side leaves the content 95dp
            // narrower than the screen.
            window.decorView.setPadding(SizeUtils.dp2px(47.5f), 0, SizeUtils.dp2px(47.5f), 0)
            val layoutParams = window.attributes
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
            window.setContentView(R.layout.dialog_privacy)
            window.setGravity(Gravity.CENTER)
            val tvContent = window.findViewById<TextView>(R.id.tv_content)
            val tvCancel = window.findViewById<TextView>(R.id.tv_cancel)
            val tvAgree = window.findViewById<TextView>(R.id.tv_agree)
            // Each link is a SpannableString whose ClickableSpan covers its full length and opens
            // the document in WebActivity; updateDrawState recolours it and removes the underline.
            val spanCompanyPP = SpannableString("《KK英语隐私政策》")
            spanCompanyPP.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    if (view is TextView) {
                        // Clearing the highlight colour stops the tapped link from staying tinted.
                        view.highlightColor = Color.TRANSPARENT
                    }
                    WebActivity.start(this@LauncherActivity, "https://app.example/agreement/privacy_policy.html", false, "KK英语隐私政策", true, 0, 0, false)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#773DBD")
                    ds.isUnderlineText = false
                }
            }, 0, spanCompanyPP.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The body is built by appending plain text and link spans in reading order: first the
            // numbered list, with the privacy link inside its fifth item, then a closing sentence
            // that joins the two links with a conjunction.
            tvContent.append("我们依据最新的监管要求修订了《隐私政策》，您在点击同意之前请仔细阅读并充分理解相关条款，特别说明如下：\n1、为向您提供学习相关基本功能，我们会收集、使用必要的信息；\n2、为更好的使用我们提供的应用服务，您需要授权我们获取您的设备权限，您有权拒绝或取消授权，取消后将不影响您使用我们提供的其他服务；\n3、为向您提供账号登录功能，我们将收集您的手机号信息；\n4、为方便您缓存课程、下载应用更新安装包、写入崩溃日志信息，我们将读取/写入您的外置存储权限；\n5、我们会采用严格的数据安全措施保护您的个人信息安全；我们第三方共享及接入的软件工具开发包（SDK）的具体情况，请您查阅")
            tvContent.append(spanCompanyPP)
            tvContent.append("；\n6、未经您的授权同意，我们不会将您的信息共享给第三方或用于您未授权的其他用途；\n7、您可以查询、更正、删除您的个人信息，我们也提供账号注销的渠道。\n")
            // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the links
            // render but do nothing.
            tvContent.movementMethod = LinkMovementMethod.getInstance()
            val spanCompanyService = SpannableString("《KK英语服务使用协议》 ")
            val spanAnd = SpannableString("和")
            val spanSelfPP = SpannableString(" 《KK英语隐私政策》")
            spanCompanyService.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    if (view is TextView) {
                        view.highlightColor = Color.TRANSPARENT
                    }
                    WebActivity.start(this@LauncherActivity, "https://app.example/agreement/service_agreement.html", false, "KK英语服务使用协议", true, 0, 0, false)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#773DBD")
                    ds.isUnderlineText = false
                }
            }, 0, spanCompanyService.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spanSelfPP.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    if (view is TextView) {
                        view.highlightColor = Color.TRANSPARENT
                    }
                    WebActivity.start(this@LauncherActivity, "https://app.example/agreement/privacy_policy.html", false, "KK英语隐私政策", true, 0, 0, false)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#773DBD")
                    ds.isUnderlineText = false
                }
            }, 0, spanSelfPP.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvContent.append("您可阅读完整版")
            tvContent.append(spanCompanyService)
            tvContent.append(spanAnd)
            tvContent.append(spanSelfPP)
            tvContent.append("了解全部的条款内容。")
            tvContent.movementMethod = LinkMovementMethod.getInstance()
            // Cancel dismisses the dialog, then asks ActivityManager to exit.
            tvCancel.setOnClickListener {
                dialog.dismiss()
                ActivityManager.instance.exit()
            }
            // Agree stores agreedServices through UserManager before startAc navigates on and
            // finishes the launcher.
            tvAgree.setOnClickListener {
                UserManager.getInstance().agreedServices = true
                dialog.dismiss()
                startAc()
            }
        }
    }
}
