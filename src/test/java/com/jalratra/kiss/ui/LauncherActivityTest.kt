/*
 * Drives the launch flow, the guide, the main tabs and the web page screen against the test API
 * server, checking what each screen shows and which screen it starts next. The test object
 * registers itself on RxBus2 around each test, so the string events that web screens post are
 * collected in events. launch() builds the launcher and runs the looper until either the consent
 * dialog shows or the launcher finishes; click() then acts on the latest dialog. account() creates
 * users through the same endpoints the app calls, reading the SMS code back from the server. Web
 * screens are built straight from an intent whose extras choose toolbar, landscape and button
 * modes.
 */
package com.jalratra.kiss.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.jalratra.kiss.R
import com.jalratra.kiss.TestServer
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.screen
import com.jalratra.kiss.service.UserService
import com.jalratra.kiss.ui.main.MainActivity
import com.jalratra.kiss.ui.mine.LoginActivity
import com.jalratra.kiss.visibleTexts
import com.jalratra.kiss.waitUntil
import com.ttsea.jrxbus2.RxBus2
import com.ttsea.jrxbus2.Subscribe
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    /**
     * Filled by onEvent; the web tests clear it before each action so only that action's events
     * are compared.
     */
    private val events = mutableListOf<String>()

    /**
     * RxBus2 calls this for each String posted while the test is registered.
     */
    @Subscribe
    fun onEvent(event: String) {
        events += event
    }

    @Before
    fun server() {
        TestServer.api
        // Registered after the server has started, so events from screens built in the test reach
        // onEvent.
        RxBus2.getInstance().register(this)
    }

    @After
    fun off() = RxBus2.getInstance().unRegister(this)

    private fun launch(): LauncherActivity {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Either outcome ends the wait: the dialog shows when consent is needed, and the launcher
        // finishes when it moves straight on.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true || launcher.isFinishing }
        return launcher
    }

    /**
     * Gives the started class name relative to the package, such as ".ui.main.MainActivity", or
     * null when nothing was started.
     */
    private fun Activity.next(): String? = shadowOf(this).nextStartedActivity?.component?.shortClassName

    /**
     * Looks the view up in the latest dialog, so it only works after launch() has shown one.
     */
    private fun click(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    private fun web(vararg extras: Pair<String, Any>): WebActivity {
        // A fixed loopback URL is enough here; the tests check which URL was loaded and what the
        // screen shows, not the page content.
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java).putExtra("url", "http://127.0.0.1/page.html")
        // Boolean values go in as boolean extras; every other value is cast to String, so any
        // other type throws.
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        return Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
    }

    /** A fresh account made through the stand-in's endpoints (with one child when [child] is given); returns its token. */
    private fun account(mobile: String, child: String? = null): String {
        // The code request of type 1 makes the server record a code that lastCode can return.
        UserService.getCode(mobile, 1).blockingFirst()
        // Logging in with that code registers the number with the password pw1234, which a later
        // test types into the login form.
        val token = UserService.codeLogin(mobile, TestServer.api.lastCode(mobile, 1)!!.toInt(), "pw1234").blockingFirst().data!!.token
        // Adds a child to the account only when a name is given.
        if (child != null) UserService.userComplete(token, 1, child, "2019-01-01", 1, "").blockingFirst()
        return token
    }

    @Test
    fun firstLaunchShowsThePrivacyDialog() {
        val launcher = launch()
        val shown = screen(launcher)
        // The whole screen dump is the failure message, so a miss shows what was on screen.
        assertTrue(shown, shown.contains("隐私政策"))
        assertTrue(shown, shown.contains("同意"))
        val dialog = ShadowDialog.getLatestDialog()
        // Back must not dismiss the consent dialog.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        val content = dialog.findViewById<TextView>(R.id.tv_content)
        // Every clickable span in the dialog text is clicked; each must start a web page with its
        // toolbar on, and distinct() drops links that appear more than once.
        val links = (content.text as Spanned).getSpans(0, content.text.length, ClickableSpan::class.java).map {
            it.onClick(content)
            shadowOf(launcher).nextStartedActivity.let { i ->
                assertTrue(i.getBooleanExtra("showToolbar", false))
                i.getStringExtra("title") + " " + i.getStringExtra("url")
            }
        }
        assertEquals(listOf("KK英语隐私政策 https://app.example/agreement/privacy_policy.html",
            "KK英语服务使用协议 https://app.example/agreement/service_agreement.html"), links.distinct())
        // Agreeing stores the consent, starts the guide and finishes the launcher.
        click(R.id.tv_agree)
        assertTrue(UserManager.getInstance().agreedServices)
        assertEquals(".ui.GuideActivity", launcher.next())
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun cancelEndsTheAppWithoutConsent() {
        val launcher = launch()
        // A web page is open when cancel is pressed; cancel must finish it as well as the
        // launcher.
        val page = web("showToolbar" to true, "title" to "KK英语隐私政策")
        click(R.id.tv_cancel)
        assertTrue(launcher.isFinishing && page.isFinishing)
        assertFalse(UserManager.getInstance().agreedServices)
        assertNull(launcher.next())
    }

    @Test
    fun laterLaunchSkipsTheDialogOnlyAtVersion113() {
        launch()
        click(R.id.tv_agree)
        // After consent, a new privacy version makes the next launch ask again; finally restores
        // "113" for the tests that follow.
        TestServer.api.setPrivacyVersion("114")
        try {
            val second = launch()
            assertFalse(second.isFinishing)
            click(R.id.tv_agree)
            assertEquals(".ui.main.MainActivity", second.next())
        } finally {
            TestServer.api.setPrivacyVersion("113")
        }
        // At the agreed version the launcher shows no dialog and goes straight to the main screen.
        val third = launch()
        // The latest dialog is the one from the second launch, already dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(".ui.main.MainActivity", third.next())
        assertTrue(third.isFinishing)
    }

    @Test
    fun guideSkipAndEnterLeadToMain() {
        // Both the enter button and the skip link of the guide must start the main screen and
        // finish the guide.
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        guide.findViewById<View>(R.id.btn_guide_enter).performClick()
        assertEquals(".ui.main.MainActivity", guide.next())
        assertTrue(guide.isFinishing)
        val again = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        again.findViewById<View>(R.id.tv_guide_skip).performClick()
        assertEquals(".ui.main.MainActivity", again.next())
        assertTrue(again.isFinishing)
    }

    @Test
    fun mainTabsSwitchAndReloadWhenShown() {
        // A new account with one child; its token is stored directly, with no login screen.
        val token = account("15400000001", "小明")
        UserManager.getInstance().token = token
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // The main screen holds both tab fragments under these tags and hides whichever is not
        // selected.
        val course = main.supportFragmentManager.findFragmentByTag("course")!!
        val mine = main.supportFragmentManager.findFragmentByTag("mine")!!
        waitUntil { visibleTexts(course.view).any { it.contains("小明") } }
        main.findViewById<View>(R.id.tab_mine).performClick()
        waitUntil { course.isHidden && visibleTexts(mine.view).contains("小明") }
        // The account's child data changes on the server while the main screen is open; each tab
        // must show the new name once it is shown again.
        UserService.userComplete(token, 2, "小红", "2019-01-01", 2, "").blockingFirst()
        main.findViewById<View>(R.id.tab_course).performClick()
        waitUntil { mine.isHidden && visibleTexts(course.view).any { it.contains("小红") } }
        main.findViewById<View>(R.id.tab_mine).performClick()
        waitUntil { visibleTexts(mine.view).contains("小红") }
        controller.destroy()
    }

    @Test
    fun loggedOutMainOpensLoginAndListsTheLevelsOnceLoggedIn() {
        // With no token, the main screen starts the login screen at once.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertEquals(".ui.mine.LoginActivity", main.next())
        // Pausing and stopping the main screen matches what happens while the login screen covers
        // it.
        controller.pause().stop()
        // Consent is set first so the login button goes ahead.
        UserManager.getInstance().agreedServices = true
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.phone_et).setText("13800138000")
        login.findViewById<EditText>(R.id.pwd_et).setText("123456")
        login.findViewById<View>(R.id.login_btn).performClick()
        waitUntil { login.isFinishing }
        // Coming back to the front, the main screen loads the course list for the account that is
        // now logged in.
        controller.restart().resume()
        val course = main.supportFragmentManager.findFragmentByTag("course")!!
        waitUntil { visibleTexts(course.view).contains("乐乐") }
        // The first seven texts are the level headers, the child's name and the semester rows.
        assertEquals(listOf("Level 1", "乐乐", "1st Semester", "2nd Semester", "Level 2", "1st Semester", "2nd Semester"),
            visibleTexts(course.view).take(7))
        controller.destroy()
    }

    @Test
    fun webPageShowsToolbarOrLandscapeButtons() {
        // The toolbar mode shows the title and a back button that finishes the page.
        val page = web("showToolbar" to true, "title" to "KK英语服务使用协议")
        assertEquals("http://127.0.0.1/page.html", shadowOf(page.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        assertTrue(visibleTexts(page.window.decorView).contains("KK英语服务使用协议") && page.findViewById<View>(R.id.back_iv).isShown)
        page.findViewById<View>(R.id.back_iv).performClick()
        assertTrue(page.isFinishing)
        // Landscape without needShowButton keeps the course buttons hidden.
        val plain = web("isLandScape" to true)
        assertFalse(plain.findViewById<View>(R.id.back_list).isShown)
        // back posts nothing, back_list posts back_to_course_list, back_level posts
        // back_to_course_level, and each finishes the page; listOfNotNull turns the null case into
        // an empty list.
        for ((id, event) in listOf(R.id.back to null, R.id.back_list to "back_to_course_list", R.id.back_level to "back_to_course_level")) {
            val game = web("isLandScape" to true, "needShowButton" to true)
            assertTrue(game.findViewById<View>(R.id.back).isShown && game.findViewById<View>(R.id.back_level).isShown)
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.requestedOrientation)
            events.clear()
            game.findViewById<View>(id).performClick()
            assertEquals(listOfNotNull(event), events)
            assertTrue(game.isFinishing)
        }
    }

    @Test
    fun webBridgeBackAndTokens() {
        val answers = mutableListOf<String>()
        // The bridge's back handler maps 1 to back_to_course_list and 2 to back_to_course_level,
        // and finishes the page either way.
        for (back in 1..2) {
            val game = web("isLandScape" to true)
            events.clear()
            game.findViewById<BridgeWebView>(R.id.web).callHandler("back", "{\"back\":$back}") { }
            assertEquals(listOf(if (back == 1) "back_to_course_list" else "back_to_course_level"), events)
            assertTrue(game.isFinishing)
        }
        val page = web()
        val bridge = page.findViewById<BridgeWebView>(R.id.web)
        // When logged out, a call with isLogin "1" gets no answer yet and starts the login screen;
        // a call with "0" is answered at once with an empty token.
        bridge.callHandler("getToken", "{\"isLogin\":\"1\"}") { answers += it }
        bridge.callHandler("getToken", "{\"isLogin\":\"0\"}") { answers += it }
        assertEquals(listOf("{\"token\":\"\"}"), answers)
        // The login screen is the one the page started, so finishing its login reaches the pending
        // bridge call.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        // Creates the account through the API without storing its token, so the user is still
        // logged out in the app.
        account("15400000002")
        UserManager.getInstance().agreedServices = true
        login.findViewById<EditText>(R.id.phone_et).setText("15400000002")
        login.findViewById<EditText>(R.id.pwd_et).setText("pw1234")
        login.findViewById<View>(R.id.login_btn).performClick()
        // The pending isLogin "1" call is answered only when the login finishes.
        waitUntil { answers.size == 2 }
        val token = UserManager.getInstance().token
        assertEquals("{\"token\":\"$token\"}", answers[1])
        bridge.callHandler("getToken", "{\"isLogin\":\"1\"}") { answers += it }
        bridge.callHandler("getToken", "{\"isLogin\":\"0\"}") { answers += it }
        // Once logged in, both kinds of call answer at once with the same token.
        assertEquals(listOf(answers[1], answers[1]), answers.drop(2))
        // An empty setToken call logs the user out.
        bridge.callHandler("setToken", "{}") { }
        assertFalse(UserManager.getInstance().isLoggedIn())
    }
}
