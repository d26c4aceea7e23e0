/*
 * Runs one screen that serves three flows chosen by an integer passed at launch: registering,
 * resetting a password, and attaching a phone number to a third-party account. onCreate reads the
 * launch extras, labels the toolbar and main button for the flow, and wires two click handlers.
 * The code button checks the phone, asks UserService for an SMS code and starts a 60-second
 * countdown. The main button checks phone, code and matching passwords, then routes to register,
 * forgotPwd or bindPhone. Successful register and bind results go through loginSuccess, which logs
 * the user in via UserManager and closes the screen.
 */
package com.jalratra.kiss.ui.mine

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.jalratra.kiss.R
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.core.NormalObserver
import com.jalratra.kiss.core.ioMain
import com.jalratra.kiss.model.GetCodeResp
import com.jalratra.kiss.model.LoginResp
import com.jalratra.kiss.model.ThirdPartInfo
import com.jalratra.kiss.service.UserService
import com.jalratra.kiss.ui.BaseActivity
import com.jalratra.kiss.ui.WebActivity
import com.jalratra.kiss.utilities.Contexts
import com.jalratra.kiss.utilities.NetUtil
import com.jalratra.kiss.widget.ProgressLoading

import java.util.regex.Pattern

class BindPhoneActivity : BaseActivity() {
    private lateinit var button: TextView
    private lateinit var service: View
    private lateinit var pwdAgainEt: EditText
    private lateinit var pwdEt: EditText
    lateinit var getCodeBtn: TextView
    lateinit var codeEt: EditText
    lateinit var phoneEt: EditText
    /**
     * Created on first use and shared by every request observer here, so all requests show the
     * same progress dialog.
     */
    val loadingDialog by lazy { ProgressLoading(this) }

    companion object {
        const val REGISTER_TYPE = 1  // 注册
        const val FORGOT_PWD_TYPE = 2  // 忘记密码
        const val BIND_PHONE_TYPE = 3  // 第三方绑定手机号

        // 启动页面
        fun start(context: Context, type: Int, thirdPart: ThirdPartInfo? = null) {
            // The keys "type" and "thirdInfo" must match the keys read back in onCreate; thirdPart
            // may be null, and then the extra holds null.
            val intent = Intent(context, BindPhoneActivity::class.java).apply {
                putExtra("type", type)
                putExtra("thirdInfo", thirdPart)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Holds one of the three type constants after onCreate; 0 means no type was passed, and then
     * no branch of either when block runs.
     */
    var enterType = 0
    private var thirdPart: ThirdPartInfo? = null // 仅针对绑定手机号
    /**
     * Counts down 60 seconds in 1-second ticks, keeping the code button disabled until onFinish
     * re-enables it.
     */
    val countDownTimer by lazy {
        object : CountDownTimer(60 * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                getCodeBtn.apply {
                    // Integer division drops the fraction, so 45,700 ms left shows 45 seconds.
                    text = "${millisUntilFinished / 1000}秒"
                    isEnabled = false
                }
            }

            override fun onFinish() {
                getCodeBtn.apply {
                    text = "发送验证码"
                    isEnabled = true
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        phoneEt = findViewById(R.id.phone_et)
        codeEt = findViewById(R.id.code_et)
        getCodeBtn = findViewById(R.id.get_code_btn)
        pwdEt = findViewById(R.id.pwd_et)
        pwdAgainEt = findViewById(R.id.pwd_again_et)
        service = findViewById(R.id.service)
        button = findViewById(R.id.button)

        onSettingStyle()

        // Read here so that bindPhone later has the third-party data; only the bind flow is
        // expected to pass it.
        thirdPart = intent.getParcelableExtra("thirdInfo")
        enterType = intent.getIntExtra("type", 0)

        // With an unknown type the toolbar is not set, and the button text and terms row keep
        // their layout defaults.
        when (enterType) {
            REGISTER_TYPE -> {
                setToolBar("注册")
                button.text = "注册"
                service.visibility = View.VISIBLE
            }
            FORGOT_PWD_TYPE -> {
                setToolBar("修改密码")
                button.text = "保存"
                service.visibility = View.GONE
            }
            BIND_PHONE_TYPE -> {
                setToolBar("绑定手机号")
                button.text = "完成"
                service.visibility = View.GONE
            }
        }

        Contexts.setThrottleClickListener(getCodeBtn, clickListener = View.OnClickListener {
            if (!isPhoneValidate()) {
                Contexts.showLongToast(this, "手机号填写不正确")
                return@OnClickListener
            }
            val phone = phoneEt.text.toString()
            // The bind flow asks for a code with the registration type, so enterType 3 sends 1,
            // while 1 and 2 are sent as they are.
            val type = if (enterType == BIND_PHONE_TYPE) REGISTER_TYPE else enterType
            UserService.getCode(phone, type).compose(ioMain(this)).subscribe(object : NormalObserver<GetCodeResp>(loadingDialog) {
                override fun onSuccess(data: GetCodeResp?, code: Int, msg: String?, extra: Any?) {
                    Contexts.showLongToast(this@BindPhoneActivity, "验证码已发送")
                    codeEt.requestFocus()
                    // Set before the timer starts so the label changes at once instead of waiting
                    // for the first tick.
                    getCodeBtn.text = "60秒"
                    countDownTimer.start()
                }
            })
        })

        Contexts.setThrottleClickListener(button, clickListener = View.OnClickListener {
            val phone = phoneEt.text.toString()
            val code = codeEt.text.toString()
            val pwd = pwdEt.text.toString()
            val pwdAgain = pwdAgainEt.text.toString()
            // The code must read as an Int, as the requests send it; whether it is right is left to
            // the server.
            if (!isSmsValidate() || !isPhoneValidate()) {
                Contexts.showLongToast(this, "手机号或验证码输入错误")
                return@OnClickListener
            }
            // Two empty fields count as matching, so this check alone does not require a password
            // to be entered.
            if (pwd != pwdAgain) {
                Contexts.showLongToast(this, "两次密码输入的不正确")
                return@OnClickListener
            }
            Contexts.hideKeyboard(this)

            when (enterType) {
                REGISTER_TYPE -> {
                    // Only registration requires the terms checkbox, which is visible only in this
                    // flow.
                    val loginAutoCheckBox = findViewById<CheckBox>(R.id.LoginAutoCheckBox)
                    if (!loginAutoCheckBox.isChecked) {
                        Contexts.showLongToast(this, "请阅读并同意《隐私政策》和《服务使用协议》")
                        return@OnClickListener
                    }
                    // Recording agreement here is what lets showServicesDialog run the request in
                    // register.
                    UserManager.getInstance().agreedServices = true
                    register(phone, code, pwd)
                }
                FORGOT_PWD_TYPE -> {
                    forgotPwd(phone, code, pwd)
                }
                BIND_PHONE_TYPE -> {
                    bindPhone(phone, code, pwd)
                }
            }
        })
    }

    private fun forgotPwd(phone: String, code: String, pwd: String) {
        // code.toInt() cannot throw here, because the click handler calls this only after
        // isSmsValidate found that the text parses as an Int.
        UserService.resetPassword(phone, code.toInt(), pwd).compose(ioMain(this)).subscribe(object : NormalObserver<LoginResp>(loadingDialog) {
            override fun onSuccess(data: LoginResp?, code: Int, msg: String?, extra: Any?) {
                finish()
            }
        })
    }

    private fun bindPhone(phone: String, code: String, pwd: String) {
        // Runs only when third-party info was passed; with null, nothing is sent and the screen
        // stays open.
        thirdPart?.apply {
            UserService.otherRegister(phone, code.toInt(), pwd, uid, type, avatar,
                    name, birthday, prov, city, sex).compose(ioMain(this@BindPhoneActivity)).subscribe(object : NormalObserver<LoginResp>(loadingDialog) {
                override fun onSuccess(data: LoginResp?, code: Int, msg: String?, extra: Any?) {
                    loginSuccess(data)
                }
            })
        }
    }

    private fun register(phone: String, code: String, pwd: String) {
        // The request is sent only if showServicesDialog finds a network and the agreement flag
        // set.
        showServicesDialog {
            UserService.codeLogin(phone, code.toInt(), pwd).compose(ioMain(this)).subscribe(object : NormalObserver<LoginResp>(loadingDialog) {
                override fun onSuccess(data: LoginResp?, code: Int, msg: String?, extra: Any?) {
                    loginSuccess(data)
                }
            })
        }
    }

    /**
     * Runs block only when the device has a network and the user has agreed to the terms. Without
     * a network it shows a toast; without agreement it returns silently.
     */
    private fun showServicesDialog(block: () -> Unit) {
        if (!NetUtil.isNetwork()) {
            Contexts.showLongToast(this, "网络不给力")
            return
        }
        if (UserManager.getInstance().agreedServices) {
            block()
        }
    }

    internal fun loginSuccess(data: LoginResp?) {
        // A null response does nothing, leaving the screen open.
        data?.apply {
            UserManager.getInstance().login(this)
            // 第一次注册
            if (status == 1) {
                // Status 1 marks a first registration, which opens the profile editor before this
                // screen finishes.
                NewUserEditProfileActivity.start(this@BindPhoneActivity)
            }
            finish()
        }
    }

    internal fun isPhoneValidate(): Boolean {
        return parsePhone(phoneEt.text.toString())
    }

    private fun isSmsValidate(): Boolean {
        return codeEt.text.toString().toIntOrNull() != null
    }

    private fun parsePhone(mobile: String): Boolean {
        if (mobile.isEmpty()) {
            return false
        } else {
            // matches() requires the whole string to be exactly 11 digits, so a 10-digit
            // "1380013800" fails, as does a number with spaces or a plus sign.
            val p = Pattern.compile("\\d{11}")
            val m = p.matcher(mobile)
            return m.matches()
        }
    }

    /**
     * Builds the agreement sentence from four pieces appended to one TextView, with the two titles
     * made into clickable links that open WebActivity.
     */
    private fun onSettingStyle() {
        //不同颜色
        val content1 = SpannableString("同意")
        val contentPrivacy = SpannableString("《隐私政策》 ")
        val content2 = SpannableString("和")
        val contentService = SpannableString(" 《服务使用协议》")
        val clickableSpan1 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (widget is TextView) {
                    // Clearing the highlight colour stops the tapped link from staying shaded
                    // after the click.
                    widget.highlightColor = Color.TRANSPARENT
                }
                WebActivity.start(this@BindPhoneActivity, "https://app.example/agreement/privacy_policy.html", false, "用户隐私政策", true)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Gives both link titles the same colour without the default underline.
                ds.color = resources.getColor(R.color.player_blue2)
                ds.isUnderlineText = false
            }
        }
        val clickableSpan2 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (widget is TextView) {
                    widget.highlightColor = Color.TRANSPARENT
                }
                WebActivity.start(this@BindPhoneActivity, "https://app.example/agreement/service_agreement.html", false, "服务协议", true)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.player_blue2)
                ds.isUnderlineText = false
            }
        }
        // Each span covers its whole piece of text, and exclusive bounds keep it from growing if
        // text is inserted at its edges.
        contentPrivacy.setSpan(clickableSpan1, 0, contentPrivacy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        contentService.setSpan(clickableSpan2, 0, contentService.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.LoginAutoCBText).append(content1)
        findViewById<TextView>(R.id.LoginAutoCBText).append(contentPrivacy)
        findViewById<TextView>(R.id.LoginAutoCBText).append(content2)
        findViewById<TextView>(R.id.LoginAutoCBText).append(contentService)
        // LinkMovementMethod is what makes the ClickableSpans respond to taps; without it the
        // links would only be coloured.
        findViewById<TextView>(R.id.LoginAutoCBText).movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops pending ticks from touching the button after the screen is gone;
        // reading the lazy property here creates the timer if it was never used.
        countDownTimer.cancel()
    }
}
