/*
 * Runs the SMS-code check that must pass before the signed-in account is deleted. A code is
 * requested on start and from the resend button, and a sixty-second TimeCount locks that button in
 * between. Once the PhoneCode boxes are full, a confirm dialog leads to deleteAccount, which
 * checks the code. Only a passed check reaches cancelAccount, which logs the user out and returns
 * RESULT_OK. The three requests share one lazily built loadingDialog.
 */
package com.jalratra.kiss.ui.mine

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.TextView
import com.jalratra.kiss.R
import com.jalratra.kiss.controllers.ToastManager
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.core.NormalObserver
import com.jalratra.kiss.core.ioMain
import com.jalratra.kiss.model.GetCodeResp
import com.jalratra.kiss.service.UserService
import com.jalratra.kiss.ui.BaseActivity
import com.jalratra.kiss.utilities.Util
import com.jalratra.kiss.utilities.createDialog
import com.jalratra.kiss.utilities.setThrottleClickListener
import com.jalratra.kiss.utilities.showLongToast
import com.jalratra.kiss.widget.PhoneCode
import com.jalratra.kiss.widget.ProgressLoading

class VerifyUserActivity : BaseActivity() {

    private val loadingDialog by lazy { ProgressLoading(this) }

    /**
     * Built in onCreate before the first getCode call, because a successful code request starts
     * it.
     */
    private lateinit var time: TimeCount

    var isTime = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_user)
        setToolBar("验证身份")

        var phone = UserManager.getInstance().mobile
        if (phone.isNotEmpty()) {
            // Indices 3 to 6 become stars, so "13812345678" shows as "138****5678"; replaceRange
            // needs at least seven characters here.
            phone = phone.replaceRange(3, 7, "****")
        }
        findViewById<TextView>(R.id.phone).text = "验证码已发送至：$phone"

        time = TimeCount(60000L, 1000L)

        findViewById<PhoneCode>(R.id.phoneCode).setOnInputListener(object : PhoneCode.OnInputListener {
            override fun onInput() {
            }

            // Deletion is never sent straight from input: each complete code first needs the
            // user's confirmation in this dialog.
            override fun onSuccess(code: String) {
                createDialog("注销后你在KK英语留下的所有数据都将会被清空，确认注销吗？", { _, _ ->
                    deleteAccount(code)
                }).show()
            }
        })

        setThrottleClickListener(findViewById<TextView>(R.id.code_btn), { getCode() })

        getCode()
    }


    fun deleteAccount(code: String) {
        // Sends the token with the typed code; only a success here goes on to the actual
        // cancellation request.
        UserService.deleteCheck(UserManager.getInstance().token, code)
            .compose(ioMain(this@VerifyUserActivity))
            .subscribe(object : NormalObserver<Any>(loadingDialog) {
                override fun onSuccess(data: Any?, code: Int, msg: String?, tag: Any?) {
                    cancelAccount()
                }

                override fun onFailure(data: Any?, code: Int, msg: String?, tag: Any?) {
                    super.onFailure(data, code, msg, tag)
                    // Clearing the boxes after a failed check lets the user type a new code, which
                    // again triggers onSuccess and the confirm dialog.
                    findViewById<PhoneCode>(R.id.phoneCode).clearCode()
                }
            })
    }

    private fun cancelAccount() {
        UserService.cancelAccount(UserManager.getInstance().token)
            .compose(ioMain(this@VerifyUserActivity))
            .subscribe(object : NormalObserver<Any>(loadingDialog) {
                override fun onSuccess(data: Any?, code: Int, msg: String?, tag: Any?) {
                    ToastManager.getInstance().showToast("注销账号成功")
                    // The session is cleared before finishing, so the caller receiving RESULT_OK
                    // sees a logged-out user.
                    UserManager.getInstance().logOut()
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onFailure(data: Any?, code: Int, msg: String?, tag: Any?) {
                    super.onFailure(data, code, msg, tag)
                    showLongToast("注销账号失败")
                }
            })
    }


    private fun getCode() {
        UserService.getCode(UserManager.getInstance().mobile, 5).compose(ioMain(this@VerifyUserActivity)).subscribe(object : NormalObserver<GetCodeResp>(loadingDialog) {
            override fun onSuccess(data: GetCodeResp?, code: Int, msg: String?, tag: Any?) {
                // The 400 ms delay waits before giving the first box focus and raising the soft
                // keyboard.
                findViewById<PhoneCode>(R.id.phoneCode).postDelayed(Runnable {
                    findViewById<PhoneCode>(R.id.phoneCode).editText?.isFocusable = true
                    findViewById<PhoneCode>(R.id.phoneCode).editText?.requestFocus()
                    Util.showSoftInput(findViewById<PhoneCode>(R.id.phoneCode).editText)
                }, 400)
                isTime = true
                // The countdown starts only after the server accepts the request, so a failed
                // request leaves the resend button enabled.
                time.start()
            }
        })
    }

    /**
     * Each tick shows whole seconds left, for example 42700 ms left shows "42s".
     */
    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onFinish() {
            findViewById<TextView>(R.id.code_btn).text = "重新发送验证码"
            findViewById<TextView>(R.id.code_btn).isEnabled = true
            findViewById<TextView>(R.id.code_btn).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.code_btn).setBackgroundResource(R.drawable.bg_login_btn)
            isTime = true
        }

        override fun onTick(millisUntilFinished: Long) {
            // While counting, the button is disabled, greyed and stripped of its background;
            // onFinish re-enables it and restores the white text and background.
            findViewById<TextView>(R.id.code_btn).isEnabled = false
            findViewById<TextView>(R.id.code_btn).setTextColor(Color.parseColor("#ff999999"))
            findViewById<TextView>(R.id.code_btn).text = "重新发送" + millisUntilFinished / 1000 + "s"
            findViewById<TextView>(R.id.code_btn).background = null
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops ticks from touching this activity's views after it is destroyed.
        time.cancel()
    }

}
