/*
 * A login screen that offers phone-and-password login, plus third-party login through the Umeng
 * SDK for QQ, WeChat and Sina. Both paths run only when UserManager reports the services agreement
 * as accepted. Password input is checked locally and sent to UserService; a response stores the
 * session in UserManager and closes the screen. Third-party login fetches the platform profile,
 * turns it into a ThirdPartInfo and posts it to UserService.otherLogin, where the response status
 * picks the next screen. The screen listens on RxBus2 between onCreate and onDestroy, and forwards
 * activity results to UMShareAPI so the SDK callbacks can fire.
 */
package com.jalratra.kiss.ui.mine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.jalratra.kiss.R
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.core.NormalObserver
import com.jalratra.kiss.core.ioMain
import com.jalratra.kiss.model.LoginResp
import com.jalratra.kiss.model.ThirdPartInfo
import com.jalratra.kiss.service.UserService
import com.jalratra.kiss.ui.BaseActivity
import com.jalratra.kiss.utilities.EventLogin
import com.jalratra.kiss.utilities.setThrottleClickListener
import com.jalratra.kiss.utilities.showLongToast
import com.jalratra.kiss.widget.ProgressLoading
import com.ttsea.jrxbus2.RxBus2
import com.ttsea.jrxbus2.Subscribe
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA

import java.util.regex.Pattern

/**
 * 登录界面
 */
class LoginActivity : BaseActivity() {

    companion object {

        fun start(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            // From a context that is not a screen (the Application) a new screen needs a new task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Built on first use and handed to both NormalObserver instances, so password login and
     * third-party login share one progress indicator.
     */
    private val loading by lazy { ProgressLoading(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Registering lets onRxBusEvent receive EventLogin; it must be paired with the unRegister
        // call in onDestroy.
        RxBus2.getInstance().register(this)
        setToolBar("登录")
        findViewById<TextView>(R.id.login_btn).setThrottleClickListener(View.OnClickListener {
            showServicesDialog {
                login()
            }
        })
        findViewById<TextView>(R.id.register_btn).setThrottleClickListener(View.OnClickListener {
            BindPhoneActivity.start(this, BindPhoneActivity.REGISTER_TYPE)
        })
        findViewById<TextView>(R.id.forgot_pwd_btn).setThrottleClickListener(View.OnClickListener {
            BindPhoneActivity.start(this, BindPhoneActivity.FORGOT_PWD_TYPE)
        })
        findViewById<TextView>(R.id.wechat_btn).setThrottleClickListener(View.OnClickListener {
            thirdPartLogin(SHARE_MEDIA.WEIXIN)
        })
        findViewById<TextView>(R.id.qq_btn).setThrottleClickListener(View.OnClickListener {
            thirdPartLogin(SHARE_MEDIA.QQ)
        })
        findViewById<TextView>(R.id.sina_btn).setThrottleClickListener(View.OnClickListener {
            thirdPartLogin(SHARE_MEDIA.SINA)
        })
    }

    /**
     * Runs block only when agreedServices is true; when it is false, the click does nothing at
     * all.
     */
    fun showServicesDialog(block: () -> Unit) {
        if (UserManager.getInstance().agreedServices) {
            block()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops the bus from keeping a reference to this destroyed screen and
        // delivering events to it.
        RxBus2.getInstance().unRegister(this)
    }

    private fun thirdPartLogin(media: SHARE_MEDIA) {
        showServicesDialog {
            // The profile arrives asynchronously in this listener, after the SDK gets its result
            // through the onActivityResult forwarding below.
            UMShareAPI.get(this).getPlatformInfo(this, media, object : UMAuthListener {
                override fun onComplete(platform: SHARE_MEDIA, action: Int, data: MutableMap<String, String>) {
                    bindLogIn(platform, data)
                }

                override fun onCancel(p0: SHARE_MEDIA?, p1: Int) {
                    this@LoginActivity.showLongToast("取消登录")
                }

                override fun onError(p0: SHARE_MEDIA?, action: Int, p2: Throwable?) {
                    // The SDK action code is shown in the toast as given.
                    this@LoginActivity.showLongToast("登录失败 code=$action")
                }

                override fun onStart(p0: SHARE_MEDIA?) {
                }
            })
        }
    }

    fun bindLogIn(platform: SHARE_MEDIA, map: Map<String, String>?) {
        // A null or empty profile ends here silently, and no request is sent.
        if (map.isNullOrEmpty()) {
            return
        }
        // Each platform supplies its own id key and type string: QQ gives "uid" with "2", WeChat
        // gives "unionid" with "3", and Sina gives "id" with "1". Gender "男" maps to sex 1, and
        // anything else, including a missing value, maps to 2. Sina sends no province or city, and
        // any other platform yields null.
        val info = when (platform) {
            SHARE_MEDIA.QQ -> ThirdPartInfo(
                map["uid"] ?: "", "2",
                map["iconurl"],
                map["name"],
                birthday = null,
                sex = if (map["gender"] == "男") 1 else 2,
                prov = map["province"],
                city = map["city"])
            SHARE_MEDIA.WEIXIN -> ThirdPartInfo(
                map["unionid"] ?: "", "3",
                map["iconurl"],
                map["name"],
                birthday = null,
                sex = if (map["gender"] == "男") 1 else 2,
                prov = map["province"],
                city = map["city"])
            SHARE_MEDIA.SINA -> ThirdPartInfo(
                map["id"] ?: "", "1",
                map["iconurl"],
                map["name"],
                birthday = null,
                sex = if (map["gender"] == "男") 1 else 2,
                prov = null,
                city = null)
            else -> null
        }

        // With null info, the request still goes out, carrying an empty uid and type and sex 0.
        UserService.otherLogin(
            info?.uid ?: "",
            info?.type ?: "",
            info?.avatar,
            info?.name,
            info?.birthday,
            info?.prov,
            info?.city,
            info?.sex ?: 0
        ).compose(ioMain(this)).subscribe(object : NormalObserver<LoginResp>(loading) {
            override fun onSuccess(data: LoginResp?, code: Int, msg: String?, tag: Any?) {
                data?.let {
                    // Status 0 opens BindPhoneActivity with info and leaves this screen open.
                    // Otherwise the session is stored. An empty child_name then opens
                    // NewUserEditProfileActivity without finishing, while a present child_name
                    // closes this screen.
                    if (data.status == 0) {
                        BindPhoneActivity.start(this@LoginActivity, BindPhoneActivity.BIND_PHONE_TYPE, info)
                    } else {
                        if (data.child_name.isNullOrEmpty()) {
                            UserManager.getInstance().login(data)
                            NewUserEditProfileActivity.start(this@LoginActivity)
                        } else {
                            UserManager.getInstance().login(data)
                            finish()
                        }

                    }
                }
            }
        })
    }


    fun login() {
        val phone = findViewById<EditText>(R.id.phone_et).text.toString()
        val pwd = findViewById<EditText>(R.id.pwd_et).text.toString()

        // Both fields must pass. For example, "1380000000" has ten digits and is rejected, and so
        // is any empty password.
        if (!isPwdValidate() || !isPhoneValidate()) {
            showLongToast("手机号码或密码填写不正确")
            return
        }

        // Only non-null data stores the session and closes the screen; null data leaves the user
        // here.
        UserService.passwordLogin(phone, pwd).compose(ioMain(this))
            .subscribe(object : NormalObserver<LoginResp>(loading) {
                override fun onSuccess(data: LoginResp?, code: Int, msg: String?, tag: Any?) {
                    data?.let {
                        UserManager.getInstance().login(data)
                        finish()
                    }
                }

            })
    }

    private fun isPhoneValidate(): Boolean {
        val phone = findViewById<EditText>(R.id.phone_et).text.toString()
        return parsePhone(phone)
    }

    private fun isPwdValidate(): Boolean {
        val pwd = findViewById<EditText>(R.id.pwd_et).text.toString()
        return pwd.isNotEmpty()
    }

    /**
     * The value must be exactly eleven digits with nothing else. An empty string returns false
     * before the pattern is compiled.
     */
    private fun parsePhone(mobile: String): Boolean {
        return if (mobile.isEmpty()) false
        else Pattern.compile("\\d{11}").matcher(mobile).matches()
    }

    /**
     * Any EventLogin posted on RxBus2 closes this screen, whichever screen posted it.
     */
    @Subscribe
    fun onRxBusEvent(event: EventLogin) {
        finish()
    }

    /**
     * Forwarding is required for the Umeng SDK to deliver its result to the UMAuthListener in
     * thirdPartLogin.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }
}
