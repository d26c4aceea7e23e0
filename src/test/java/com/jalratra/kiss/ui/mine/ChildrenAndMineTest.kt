/*
 * Exercises MainActivity's Course and Mine tabs and ChooseBabyActivity against TestServer. Each
 * test logs in a fresh mobile through the server's SMS code, binds or adds children straight
 * through UserService, then builds activities and reads the Mine fragment's views through its
 * "mine" tag. Background requests are awaited with waitUntil, and idleFor waits by wall-clock time
 * rather than by the looper clock. Tests that replace RxJavaPlugins hooks or make the server
 * refuse a path undo them in finally, so later tests get the defaults back.
 */
package com.jalratra.kiss.ui.mine

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cn.bingoogolapple.bgabanner.BGABanner
import com.jalratra.kiss.R
import com.jalratra.kiss.TestServer
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.model.LessonWritingResp
import com.jalratra.kiss.screen
import com.jalratra.kiss.service.UserService
import com.jalratra.kiss.ui.BaseActivity
import com.jalratra.kiss.ui.course.CourseWritingActivity
import com.jalratra.kiss.ui.main.MainActivity
import com.jalratra.kiss.visibleTexts
import com.jalratra.kiss.waitUntil
import io.github.xudaojie.qrcodelib.CaptureActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId

/** The Mine tab's report, choosing and binding children, and the lesson time in the report. */
@RunWith(RobolectricTestRunner::class)
class ChildrenAndMineTest {
    @Before
    fun server() {
        TestServer.api
    }

    /** Registers [mobile] through the stand-in's SMS code and logs the app in; returns the token. */
    private fun login(mobile: String): String {
        UserService.getCode(mobile, 1).blockingFirst()
        val resp = UserService.codeLogin(mobile, TestServer.api.lastCode(mobile, 1).toInt(), "pw1234").blockingFirst()
        UserManager.getInstance().login(resp.data!!)
        return resp.data!!.token
    }

    /**
     * Always sends type 1 and a fixed avatar name; the tests pass the birthday either as a date
     * string or as epoch seconds.
     */
    private fun addChild(token: String, name: String, birthday: String, years: Int) =
        UserService.userComplete(token, 1, name, birthday, years, "avatar.png").blockingFirst()

    /** MainActivity on the Mine tab, once the report shows [child]. */
    private fun mineTab(child: String? = null): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_mine).performClick()
        if (child != null) waitUntil { mineText(main, R.id.child_name) == child }
        return main
    }

    /**
     * Throws if no fragment has the tag or if it has no view yet.
     */
    private fun fragmentView(main: MainActivity, tag: String) = main.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    private fun mineText(main: MainActivity, id: Int) = fragmentView(main, "mine").findViewById<TextView>(id).text.toString()
    /**
     * The Mine report's four counters, in a fixed order: report time, today, this week, all days.
     */
    private fun counters(main: MainActivity) =
        listOf(R.id.learn_report_time, R.id.today_learn_time, R.id.week_learn_time, R.id.all_days_learn_time).map { mineText(main, it) }
    private fun medals(main: MainActivity) = visibleTexts(fragmentView(main, "mine").findViewById<RecyclerView>(R.id.recycler))

    /**
     * Consumes the next started intent while checking it.
     */
    private fun startedChooser(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className == ChooseBabyActivity::class.java.name

    /** Idles the main looper for [ms] while background calls run. */
    private fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        waitUntil { System.currentTimeMillis() > end }
    }

    private fun chooser(): ChooseBabyActivity = Robolectric.buildActivity(ChooseBabyActivity::class.java).setup().get()

    /** Clicks a scan button, lets the scanner stand-in read [code] and hands its answer back. */
    private fun scan(cb: ChooseBabyActivity, button: Int, code: String?) {
        // A null code makes the scanner report a cancelled scan.
        CaptureActivity.nextScan = code
        cb.findViewById<View>(button).performClick()
        val req = shadowOf(cb).nextStartedActivityForResult
        val capture = Robolectric.buildActivity(CaptureActivity::class.java, req.intent).setup().get()
        shadowOf(cb).receiveResult(req.intent, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
    }

    @Test
    fun mineTabShowsTheCurrentChildsReportAndOpensSettings() {
        login("13800138000")                          // the seeded account: its child 乐乐 has levels 1 and 2
        val main = mineTab("乐乐")
        assertEquals("乐乐的勋章", mineText(main, R.id.all_level_title))
        assertEquals(listOf("0", "0", "0", "3"), counters(main))   // login days: data.json's two and today
        val recycler = fragmentView(main, "mine").findViewById<RecyclerView>(R.id.recycler)
        // The medals are laid out in a three-column grid.
        assertEquals(3, (recycler.layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf("Level 1", "Level 2"), medals(main))
        fragmentView(main, "mine").findViewById<View>(R.id.setting).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun choosingABabyMakesItCurrentInBothTabs() {
        val token = login("1560000102")
        val today = LocalDate.now()
        UserService.scanChild(token, "KISS-2004").blockingFirst()    // data.json's 朵朵, born 2021-03-01, levels 1 and 2
        // Midnight three years ago, in the local zone, as epoch seconds, so the chooser shows an
        // age of 3.
        val seconds = today.minusYears(3).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        addChild(token, "二宝", seconds.toString(), 3)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val course = fragmentView(main, "course")
        waitUntil { visibleTexts(course).contains("二宝") }
        val cb = chooser()
        waitUntil { cb.findViewById<View>(R.id.has_baby).isShown }
        val shown = screen(cb)
        // The expected age is computed the same way, as whole years between the birthday and
        // today.
        val age = Period.between(LocalDate.of(2021, 3, 1), today).years
        assertTrue(shown, shown.contains("朵朵  |  ${age}岁\n  text: Level 2\n  text: 2027-06-30结束学习"))
        assertTrue(shown, shown.contains("二宝  |  3岁\n  text: ${today}结束学习"))
        // The banner's first child is its ViewPager, and the choose button is taken from the first
        // page.
        val pager = cb.findViewById<BGABanner>(R.id.banner).getChildAt(0) as ViewPager
        pager.getChildAt(0).findViewById<View>(R.id.choose_baby).performClick()
        // the course tab on screen draws the new child's locks at once: levels 1 and 2 open
        waitUntil { cb.isFinishing && visibleTexts(course).contains("朵朵") }
        // The Course tab redraws for the chosen child at once, and its first seven visible texts
        // are checked.
        assertEquals(listOf("Level 1", "朵朵", "1st Semester", "2nd Semester", "Level 2", "1st Semester", "2nd Semester"),
            visibleTexts(course).take(7))
        waitUntil { mineText(main, R.id.child_name) == "朵朵" }
        // The server also records the new current child.
        assertEquals("朵朵", UserService.userDetail(token).blockingFirst().data!!.child_name)
    }

    @Test
    fun withNoBabyTheMineTabOpensTheChooserWhoseScanBindsOne() {
        val token = login("1560000103")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A wall-clock wait lets any chooser the Course tab opens be started before counting.
        idleFor(500)                                   // the Course tab may open one chooser itself
        // Drains the started queue: one chooser from the Course tab is allowed, but a second one
        // would mean the hidden Mine tab opened its own.
        assertTrue("the hidden Mine tab opens no chooser", generateSequence { shadowOf(main).nextStartedActivity }.count() <= 1)
        main.findViewById<View>(R.id.tab_mine).performClick()
        waitUntil { startedChooser(main) }
        val cb = chooser()
        waitUntil { cb.findViewById<View>(R.id.none_baby).isShown }
        assertTrue(screen(cb).contains("扫码添加宝宝"))
        // Granting the camera first means scanning starts without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        scan(cb, R.id.none_baby_scan_qrcode, "KISS-2002")
        waitUntil { ShadowToast.getTextOfLatestToast() == "绑定宝宝成功" }
        assertEquals("豆豆", UserService.userDetail(token).blockingFirst().data!!.child_name)
    }

    @Test
    fun changeAccountLogsOutClearsTheMineTabAndOpensLogin() {
        addChild(login("1560000104"), "小红", "2019-01-02", 1)
        val main = mineTab("小红")
        val cb = chooser()
        waitUntil { cb.findViewById<View>(R.id.has_baby).isShown }
        cb.findViewById<View>(R.id.change_account).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(cb).nextStartedActivity.component!!.className)
        // Changing account empties the stored token.
        assertTrue(UserManager.getInstance().token.isEmpty())
        // The Mine fragment is cleared: zero counters, empty names and the no-medal placeholder.
        assertEquals(listOf("0", "0", "0", "0"), counters(main))
        assertEquals(listOf("", ""), listOf(mineText(main, R.id.child_name), mineText(main, R.id.all_level_title)))
        waitUntil { medals(main) == listOf("还没有获得勋章") }
    }

    @Test
    fun timeRecordedWhenALessonClosesShowsInTheReport() {
        addChild(login("1560000105"), "小刚", "2019-01-02", 1)
        val lesson = Robolectric.buildActivity(CourseWritingActivity::class.java,
            Intent().putParcelableArrayListExtra("model", arrayListOf(LessonWritingResp(1, 101, "x")))).setup()
        // the child spent 3 minutes 5 seconds on the screen
        val begin = BaseActivity::class.java.getDeclaredField("beginTime").apply { isAccessible = true }
        // Moving beginTime back by 185,000 ms, or 3 min 5 s, makes destroy record that much time;
        // the report then shows 3 minutes in its three time counters, with the 5 seconds dropped,
        // and 1 in the last.
        begin.setLong(lesson.get(), begin.getLong(lesson.get()) - 185_000)
        // Taking the screen down through pause, stop and destroy is what sends the recorded time.
        lesson.pause().stop().destroy()
        idleFor(300)
        val main = mineTab("小刚")
        assertEquals(listOf("3", "3", "3", "1"), counters(main))
        // a refused upload is dropped, not raised as an undeliverable error (a crash on a device)
        val again = Robolectric.buildActivity(CourseWritingActivity::class.java, lesson.get().intent).setup()
        val errors = mutableListOf<Throwable>()
        // Collects errors that would otherwise be undeliverable, and runs IO work on the calling
        // thread so the upload happens inside destroy.
        RxJavaPlugins.setErrorHandler { errors += it }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }   // the upload runs within destroy
        // Makes the server refuse the time upload path.
        TestServer.api.refuse("api/courseWare/record")
        try {
            again.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            // Stops the refusal and restores RxJava's default hooks even if the lifecycle calls
            // throw.
            TestServer.api.refuse(null)
            RxJavaPlugins.reset()
        }
        // The refused upload must leave no undeliverable error behind.
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun loggedOutTheTabsRequestNothingAndATapOpensLogin() {
        // Catches anything a request's answer would throw while logged out.
        val errors = mutableListOf<Throwable>()       // what a request's answer would throw
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            val main = mineTab()
            idleFor(500)
            val started = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component!!.className }.toList()
            // Exactly two login screens are started, and no other screen.
            assertEquals(List(2) { LoginActivity::class.java.name }, started)   // at creation and on the tab tap
            // Because the tap redirected to login, the Mine fragment stays hidden.
            assertTrue(main.supportFragmentManager.findFragmentByTag("mine")!!.isHidden)
            assertEquals(listOf("0", "0", "0", "0"), counters(main))
        } finally {
            RxJavaPlugins.reset()
        }
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun scanRefusalsAndBadCodesBindNothing() {
        val token = login("1560000106")
        val cb = chooser()
        waitUntil { cb.findViewById<View>(R.id.none_baby).isShown }
        // camera refused: the settings dialog instead of the scanner
        cb.findViewById<View>(R.id.scan_qrcode).performClick()
        shadowOf(cb).nextStartedActivityForResult                  // the system's permission request
        (cb as FragmentActivity).onRequestPermissionsResult(shadowOf(cb).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).contains("缺少必要的权限，请到设置中开启"))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Counts the toasts shown so far, so the cancelled scan can be shown to add none.
        val toasts = ShadowToast.shownToastCount()
        scan(cb, R.id.none_baby_scan_qrcode, null)                 // scan cancelled: nothing asked
        idleFor(300)
        assertEquals(toasts, ShadowToast.shownToastCount())
        // Advances the looper clock one second, past the scan button's tap throttle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))   // past the button's tap throttle
        scan(cb, R.id.none_baby_scan_qrcode, "KISS-9999")
        waitUntil { ShadowToast.getTextOfLatestToast() == "二维码无效" }
        // An unknown code leaves the account without a current child.
        assertEquals("", UserService.userDetail(token).blockingFirst().data!!.child_name)
    }
}
