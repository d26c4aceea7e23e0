/*
 * Drives the account screens end to end under Robolectric against TestServer, then checks toasts,
 * started intents, the UserManager singleton and the server's own answers after each user action.
 * Small helpers type into views, tap after idling the main looper, and turn the next started
 * intent into a set-up activity, so each test walks a flow the way a user would. Accounts are
 * created straight through UserService, and each test uses its own mobile number. Where the server
 * answers asynchronously the tests poll with waitUntil rather than a fixed idle.
 */
package com.jalratra.kiss.ui.mine

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import com.jalratra.kiss.R
import com.jalratra.kiss.TestServer
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.model.LoginResp
import com.jalratra.kiss.service.UserService
import com.jalratra.kiss.ui.WebActivity
import com.jalratra.kiss.utilities.EventLogin
import com.jalratra.kiss.waitUntil
import com.jalratra.kiss.widget.PhoneCode
import com.ttsea.jrxbus2.RxBus2
import com.ttsea.jrxbus2.Subscribe
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import io.github.xudaojie.qrcodelib.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.net.URL
import java.time.Duration

/** Login, register, reset, third-party login, profile, settings and cancelling. Mobiles 1550000xxxx. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, not a stored value, so TestServer.api is read again on every access.
     */
    private val api get() = TestServer.api
    /**
     * The app's singleton, so the login state the tests assert is the same state the activities
     * read and write.
     */
    private val user get() = UserManager.getInstance()

    /**
     * Reads TestServer.api before each test, so whatever its initialization does has run before
     * any activity is built.
     */
    @Before
    fun server() {
        TestServer.api
    }

    /**
     * Advances the main looper's clock and runs the tasks due in that span; the default of a
     * little over one second keeps consecutive taps apart, matching the one-second tap throttle
     * noted in ChildrenAndMineTest.
     */
    private fun idle(ms: Long = 1100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Null when no toast has been shown since the last ShadowToast.reset.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Idles before the click, not after, so work the click posts only runs at the next idle or
     * waitUntil.
     */
    private fun Activity.tap(id: Int) = idle().also { findViewById<View>(id).performClick() }
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** The screen [from] started, checked to be a [c], and set up. */
    private fun <T : Activity> opened(from: Activity, c: Class<T>, forResult: Boolean = false): T {
        val s = shadowOf(from)
        val i = if (forResult) s.nextStartedActivityForResult.intent else s.nextStartedActivity
        assertEquals(c.name, i.component?.className)
        return Robolectric.buildActivity(c, i).setup().get()
    }

    /**
     * Casts the latest dialog to the AppCompat AlertDialog, so it throws if the newest dialog is
     * of another kind; it idles after the click so the confirmed action runs.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { idle() }

    /** A fresh account registered on the stand-in (not logged in on the app). */
    private fun account(mobile: String, pwd: String): LoginResp {
        UserService.getCode(mobile, 1).blockingFirst()
        return UserService.codeLogin(mobile, api.lastCode(mobile, 1).toInt(), pwd).blockingFirst().data!!
    }

    /**
     * Returns the server's message for a password login, letting a test check which password is
     * valid without changing the app's login state.
     */
    private fun pwdError(mobile: String, pwd: String) = UserService.passwordLogin(mobile, pwd).blockingFirst().errorMsg

    /** Asks BindPhoneActivity for a code of [type] and fills the form with it and [pwd] twice. */
    private fun BindPhoneActivity.fill(mobile: String, type: Int, pwd: String) {
        type(R.id.phone_et, mobile)
        tap(R.id.get_code_btn)
        waitUntil { api.lastCode(mobile, type) != null && toast() == "验证码已发送" }
        type(R.id.code_et, api.lastCode(mobile, type))
        type(R.id.pwd_et, pwd)
        type(R.id.pwd_again_et, pwd)
    }

    @Test
    fun passwordLoginStoresTheSessionAndCloses() {
        val m = "15500000101"
        account(m, "secret1")
        // Collects every EventLogin posted on RxBus2 while the activity logs in; the object is
        // unregistered once the screen finishes.
        val events = mutableListOf<Any>()
        val rx = object {
            @Subscribe
            fun on(e: EventLogin) { events += e }
        }
        RxBus2.getInstance().register(rx)
        val a = login()
        a.type(R.id.phone_et, m)
        a.type(R.id.pwd_et, "secret1")
        a.tap(R.id.login_btn)
        idle()
        // With agreedServices still unset, the tap must do nothing: no toast and no finish.
        assertNull(toast())                       // the policies are not agreed yet: nothing happens
        assertFalse(a.isFinishing)
        // Sets the agreement flag directly on the singleton instead of going through a consent
        // screen.
        user.agreedServices = true
        a.tap(R.id.login_btn)
        waitUntil { a.isFinishing }
        RxBus2.getInstance().unRegister(rx)
        assertEquals("登录成功", toast())
        assertEquals(m, user.mobile)
        assertTrue(user.isLoggedIn())
        // Exactly one login event must have been posted.
        assertEquals(listOf<Any>(EventLogin), events)
    }

    @Test
    fun loginRejectsABadMobileAnEmptyPasswordAndAWrongPassword() {
        val m = "15500000102"
        account(m, "secret2")
        user.agreedServices = true
        val a = login()
        // A ten-digit mobile and an empty password are both rejected on the device with the same
        // toast, so no waitUntil is needed; the reset makes each pass read its own toast.
        for ((phone, pwd) in listOf("1550000010" to "secret2", m to "")) {
            a.type(R.id.phone_et, phone)
            a.type(R.id.pwd_et, pwd)
            ShadowToast.reset()
            a.tap(R.id.login_btn)
            assertEquals("手机号码或密码填写不正确", toast())
        }
        // A well-formed but wrong password reaches the server, so the test polls for the server's
        // error toast.
        a.type(R.id.pwd_et, "wrong")
        a.tap(R.id.login_btn)
        waitUntil { toast() == "密码错误" }
        assertFalse(a.isFinishing)
        assertFalse(user.isLoggedIn())
    }

    @Test
    fun registerCountsDownAndNeedsMatchingPasswordsAndThePolicies() {
        val a = login()
        a.tap(R.id.register_btn)
        val b = opened(a, BindPhoneActivity::class.java)
        assertEquals("注册", b.text(R.id.title))
        // Ten digits again fail local validation before any code is requested.
        b.type(R.id.phone_et, "1550000020")
        b.tap(R.id.get_code_btn)
        assertEquals("手机号填写不正确", toast())
        val m = "15500000201"
        b.fill(m, 1, "abc123")
        val btn = b.findViewById<TextView>(R.id.get_code_btn)
        // Right after fill the countdown shows its full 60; one idle second ticks it to 59, and a
        // further 60 seconds runs past the remaining 59 to restore the label and the enabled
        // state.
        assertEquals("60秒", btn.text.toString())
        idle(1000)
        assertEquals("59秒", btn.text.toString())
        assertFalse(btn.isEnabled)
        idle(60_000)
        assertEquals("发送验证码", btn.text.toString())
        assertTrue(btn.isEnabled)
        // The password mismatch is reported before the policy check, so the toasts show the order
        // in which the form is validated.
        b.type(R.id.pwd_again_et, "abc124")
        b.tap(R.id.button)
        assertEquals("两次密码输入的不正确", toast())
        b.type(R.id.pwd_again_et, "abc123")
        b.tap(R.id.button)
        assertEquals("请阅读并同意《隐私政策》和《服务使用协议》", toast())
        b.findViewById<CheckBox>(R.id.LoginAutoCheckBox).isChecked = true
        b.tap(R.id.button)
        waitUntil { b.isFinishing }
        assertEquals("登录成功", toast())
        assertEquals(m, user.mobile)
        // A new registration moves on to the profile screen, and opened fails if anything else was
        // started.
        opened(b, NewUserEditProfileActivity::class.java)
        // The password set during registration now works on the server.
        assertEquals("成功", pwdError(m, "abc123"))
    }

    @Test
    fun registeringAKnownMobileLogsInWithoutTheProfileScreen() {
        val m = "15500000202"
        account(m, "known1")
        // Built directly with a type extra of 1, the same code kind that fill reads when
        // registering.
        val b = Robolectric.buildActivity(BindPhoneActivity::class.java, Intent().putExtra("type", 1)).setup().get()
        b.fill(m, 1, "known1")
        b.findViewById<CheckBox>(R.id.LoginAutoCheckBox).isChecked = true
        b.tap(R.id.button)
        waitUntil { b.isFinishing }
        assertEquals(m, user.mobile)
        // An already known mobile finishes without starting the profile screen.
        assertNull(shadowOf(b).nextStartedActivity)
    }

    @Test
    fun resetPasswordNeedsTheRightCodeThenOnlyTheNewPasswordWorks() {
        val m = "15500000301"
        account(m, "old111")
        val a = login()
        a.tap(R.id.forgot_pwd_btn)
        val b = opened(a, BindPhoneActivity::class.java)
        assertEquals("修改密码", b.text(R.id.title))
        b.fill(m, 2, "new222")
        val code = b.text(R.id.code_et)
        // Both codes are rejected locally with the same toast, so none of them reaches the server.
        for (bad in listOf("", "99999999999")) {      // empty, or too long to send as a number
            b.type(R.id.code_et, bad)
            ShadowToast.reset()
            b.tap(R.id.button)
            assertEquals("手机号或验证码输入错误", toast())
        }
        // Picks a code that is always different from the real one: 1000, or 1001 when the real
        // code is 1000, so the server must answer with a wrong-code error.
        b.type(R.id.code_et, if (code == "1000") "1001" else "1000")
        b.tap(R.id.button)
        waitUntil { toast() == "验证码错误" }
        assertFalse(b.isFinishing)
        b.type(R.id.code_et, code)
        b.tap(R.id.button)
        waitUntil { b.isFinishing }
        // After the reset only the new password logs in, and the old one gets the wrong-password
        // message.
        assertEquals("成功", pwdError(m, "new222"))
        assertEquals("密码错误", pwdError(m, "old111"))
    }

    @Test
    fun thirdPartyLoginBindsAPhoneOnceThenLogsIn() {
        user.agreedServices = true
        val a = login()
        a.tap(R.id.qq_btn)
        // With no account signed in to this platform the tap fails at once with a toast.
        assertEquals("登录失败 code=2", toast())      // nobody signed in to QQ
        // Seeds a signed-in profile for the WEIXIN platform; the finally block clears it with null
        // so later tests see no signed-in account.
        UMShareAPI.signIn(SHARE_MEDIA.WEIXIN, mapOf("unionid" to "wx-15500000401", "name" to "小明", "gender" to "男"))
        try {
            a.tap(R.id.wechat_btn)
            // Polls because the third-party lookup finishes asynchronously before the bind screen
            // is started.
            waitUntil { shadowOf(a).peekNextStartedActivity() != null }
            val b = opened(a, BindPhoneActivity::class.java)
            assertEquals("绑定手机号", b.text(R.id.title))
            // Nothing is logged in until a phone has been bound.
            assertFalse(user.isLoggedIn())
            val m = "15500000401"
            b.fill(m, 1, "wx1234")
            // In this bind flow the button is tapped without ticking the checkbox.
            b.tap(R.id.button)
            waitUntil { b.isFinishing }
            assertEquals(m, user.mobile)
            opened(b, NewUserEditProfileActivity::class.java)
            // After logging out, a second tap with the same third-party profile logs straight in,
            // and because the account has no child yet the profile screen opens again.
            user.logOut()
            val again = login()                       // bound now: logs in, no child yet
            again.tap(R.id.wechat_btn)
            waitUntil { user.isLoggedIn() }
            assertEquals(m, user.mobile)
            opened(again, NewUserEditProfileActivity::class.java)
        } finally {
            UMShareAPI.signIn(SHARE_MEDIA.WEIXIN, null)
        }
    }

    @Test
    fun newUserProfileNeedsAllFieldsThenUploadsTheAvatarAndSaves() {
        // Logs the app in with a fresh account so the profile screen saves to that account.
        val r = account("15500000501", "pp5555")
        user.login(r)
        val p = Robolectric.buildActivity(NewUserEditProfileActivity::class.java).setup().get()
        p.type(R.id.name_et, "小雨")
        // With only the name filled, saving is refused.
        p.tap(R.id.save_btn)
        assertEquals("请完整填写信息再提交", toast())
        p.findViewById<RadioGroup>(R.id.sex_group).check(R.id.checked_female)
        p.tap(R.id.birthday_choose)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog months are zero-based, so month index 4 appears as month 5 on the
            // label.
            updateDate(2019, 4, 6)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        assertEquals("2019-5-6", p.text(R.id.birthday_choose))
        p.tap(R.id.learn_english_choose)
        // Picks the second entry of the list dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("一年", p.text(R.id.learn_english_choose))
        p.tap(R.id.baby_avatar)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        val photo = byteArrayOf(1, 2, 3, 4, 5)
        val uri = Uri.parse("content://media/external/images/1")
        // Registers the five bytes behind the content URI so that the upload can later be compared
        // byte for byte.
        shadowOf(p.contentResolver).registerInputStream(uri, ByteArrayInputStream(photo))
        val pick = shadowOf(p).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // Robolectric does not route results, so the pick result is delivered to the activity by
        // hand.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        p.tap(R.id.save_btn)
        waitUntil { p.isFinishing }
        assertEquals("完善宝宝信息成功", toast())
        // single() fails unless the account has exactly one child.
        val child = UserService.listChildren(r.token).blockingFirst().data!!.single().get_children!!
        assertEquals("小雨", child.name)
        assertEquals("2019-5-6", child.birthday)
        // The saved avatar must be a URL under the server's upload path whose content is the
        // picked bytes.
        assertTrue(child.avatar, child.avatar.startsWith(api.baseUrl() + "upload/"))
        assertTrue(URL(child.avatar).readBytes().contentEquals(photo))
    }

    @Test
    fun scanAsksForTheCameraThenBindsAChildByItsCode() {
        val r = account("15500000502", "pp5556")
        user.login(r)
        val cam = arrayOf(Manifest.permission.CAMERA)
        // Each call builds a fresh profile screen, taps Scan, asserts that only the camera was
        // requested, grants it in the shadow application when granted, and then delivers the
        // answer.
        val asked = { granted: Boolean ->                 // taps Scan and answers the camera request
            val p = Robolectric.buildActivity(NewUserEditProfileActivity::class.java).setup().get()
            p.tap(R.id.scan_qrcode)
            val ask = shadowOf(p).lastRequestedPermission
            assertTrue(ask.requestedPermissions.contentEquals(cam))
            if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*cam)
            val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            p.onRequestPermissionsResult(ask.requestCode, cam, intArrayOf(answer))
            p
        }
        // A denial shows a dialog pointing the user to settings instead of opening the scanner.
        asked(false)
        assertEquals("缺少必要的权限，请到设置中开启",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        val p = asked(true)
        // The scan result that CaptureActivity will report when it is built.
        CaptureActivity.nextScan = "KISS-2003"
        // Drains the for-result queue until the scanner's intent; first throws if the sequence
        // ends at null without finding it.
        val scan = generateSequence { shadowOf(p).nextStartedActivityForResult }
            .first { it.intent.component?.className == CaptureActivity::class.java.name }
        val capture = Robolectric.buildActivity(CaptureActivity::class.java, scan.intent).setup().get()
        // Hands the scanner's result code and intent back to the profile screen.
        shadowOf(p).receiveResult(scan.intent, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
        waitUntil { toast() == "绑定宝宝成功" }
        val children = UserService.listChildren(r.token).blockingFirst().data!!
        // The scanned code binds exactly one child.
        assertEquals(listOf("果果"), children.map { it.get_children?.name })
    }

    @Test
    fun settingsOpenThePagesAndLogOutClosesTheListeningScreens() {
        user.login(account("15500000601", "ss6666"))
        val s = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // Each settings row must open WebActivity with the given title and URL, and with mixed
        // content never allowed.
        val web = { id: Int, url: String, title: String ->
            s.tap(id)
            val w = opened(s, WebActivity::class.java)
            assertEquals(title, w.text(R.id.title))
            assertEquals(url, shadowOf(w.findViewById<WebView>(R.id.web)).lastLoadedUrl)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, w.findViewById<WebView>(R.id.web).settings.mixedContentMode)
        }
        web(R.id.edit_password_layout, "https://api.app.example/h5/#/ModifyPassword", "修改密码")
        web(R.id.feedback_layout, "https://api.app.example/h5/#/FeedBack", "留言反馈")
        s.tap(R.id.deleteAccount)
        opened(s, DeleteAccountActivity::class.java)
        s.tap(R.id.about_us)
        val about = opened(s, AboutActivity::class.java)
        assertEquals("版本:v1.0.0", about.text(R.id.version))
        about.tap(R.id.service_phone)
        val dial = shadowOf(about).nextStartedActivity
        // The service phone row starts a dial intent with a tel URI.
        assertEquals(Intent.ACTION_DIAL to "tel:400-000-0000", dial.action to dial.data.toString())
        for ((id, page) in listOf(R.id.user_private_service to "privacy_policy", R.id.service_use to "service_agreement")) {
            about.tap(id)
            // Both policy rows pass the page address in the "url" extra.
            assertTrue(shadowOf(about).nextStartedActivity.getStringExtra("url")!!.endsWith("/agreement/$page.html"))
        }
        // A second settings screen, opened before logout, checks that logout finishes every
        // listening screen and not only the one tapped.
        val other = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        s.tap(R.id.logout_btn)
        // The tap only shows a confirmation dialog; nothing finishes until it is confirmed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(s.isFinishing)
        confirm()
        assertFalse(user.isLoggedIn())
        assertTrue(s.isFinishing && other.isFinishing)
    }

    @Test
    fun cancellingVerifiesTheCodeThenRemovesTheAccount() {
        val m = "15500000701"
        user.login(account(m, "cc7777"))
        val d = Robolectric.buildActivity(DeleteAccountActivity::class.java).setup().get()
        d.tap(R.id.delete_btn)
        // The delete button starts VerifyUserActivity for result, and that screen is built with
        // the same intent.
        val verify = shadowOf(d).nextStartedActivityForResult
        val v = Robolectric.buildActivity(VerifyUserActivity::class.java, verify.intent).setup().get()
        // Code kind 5 is the one used for cancelling; the wait ensures the screen's own request
        // has reached the server.
        waitUntil { api.lastCode(m, 5) != null }
        // The number is masked, keeping its first three and last four digits.
        assertEquals("验证码已发送至：155****0701", v.text(R.id.phone))
        idle(1000)
        assertEquals("重新发送59s", v.text(R.id.code_btn))
        assertFalse(v.findViewById<View>(R.id.code_btn).isEnabled)
        val code = api.lastCode(m, 5)
        val boxes = v.findViewById<PhoneCode>(R.id.phoneCode)
        // Feeds the digits one setText at a time into the widget's edit text.
        val enter = { digits: String -> digits.forEach { boxes.editText.setText(it.toString()) } }
        // A wrong code, chosen as in the reset test, then confirmed in the dialog.
        enter(if (code == "1000") "1001" else "1000")
        confirm()
        waitUntil { toast() == "验证码错误" }
        // After the error the first code box is empty.
        assertEquals("", v.text(R.id.tv_code1))
        enter(code)
        confirm()
        waitUntil { v.isFinishing }
        assertEquals("注销账号成功", toast())
        assertFalse(user.isLoggedIn())
        assertEquals(Activity.RESULT_OK, shadowOf(v).resultCode)
        // The verify result is delivered to the cancel screen by hand, which then finishes on
        // RESULT_OK.
        shadowOf(d).receiveResult(verify.intent, Activity.RESULT_OK, null)
        assertTrue(d.isFinishing)
        // The server no longer knows the mobile.
        assertEquals("该手机号未注册", pwdError(m, "cc7777"))
    }
}
