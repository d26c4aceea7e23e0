/*
 * Checks how the app's network layer reacts when the API server rejects a token, when the device
 * is offline, when an answer carries an error code, when a call throws, and when requests share a
 * tag. Each test subscribes a Probe, a NormalObserver that records each success as its data and
 * each failure as "code msg". The test then compares that record with the latest toast and with
 * the activities the app started. setUp has to run before each test: it starts the server and
 * resets the screen tracker, which decides whether a rejection may open the login screen.
 * Asynchronous answers arrive only while waitUntil runs the main looper.
 */
package com.jalratra.kiss.core

import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.jalratra.kiss.TestServer
import com.jalratra.kiss.controllers.ActivityManager
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.model.PrivacyVersionResp
import com.jalratra.kiss.service.UserService
import com.jalratra.kiss.ui.course.GameActivity
import com.jalratra.kiss.ui.main.MainActivity
import com.jalratra.kiss.ui.mine.LoginActivity
import com.jalratra.kiss.waitUntil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import retrofit2.Response
import java.net.ConnectException
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class NetworkLayerTest {

    /** A NormalObserver that writes down what reaches it. */
    private class Probe(tag: String? = null, repeat: Int = 0) : NormalObserver<Any>(null, true, tag, repeat) {
        /**
         * Holds both kinds of result in arrival order, so a single list comparison covers
         * successes and failures.
         */
        val got = mutableListOf<Any?>()
        override fun onSuccess(data: Any?, code: Int, msg: String?, tag: Any?) { got += data }
        override fun onFailure(data: Any?, code: Int, msg: String?, tag: Any?) { got += "$code $msg" }
    }

    /**
     * Read fresh on every use; its queue of started intents is what started() drains.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /** The screens started since the last call, by class name. */
    private fun started() = generateSequence { app.nextStartedActivity }.map { it.component?.className }.toList()

    @Before
    fun setUp() {
        // The first touch starts the server and sets kiss.baseUrl before any app code builds a
        // client.
        TestServer.api
        // The trackers are process-wide: drop the screens earlier tests of this JVM left behind.
        ActivityManager.instance.exit()
        // Reset together with exit(), so no count left by an earlier test changes what a rejection
        // does here.
        ActivityManager.instance.startedCount = 0
    }

    @Test
    fun anExpiredTokenReturnsToLogin() {
        // The login runs blocking with the seeded credentials, so a valid token is stored before
        // the main screen starts.
        UserManager.getInstance().login(UserService.passwordLogin("13800138000", "123456").blockingFirst().data!!)
        // The server no longer knows the token the app keeps.
        UserManager.getInstance().token = UserManager.getInstance().token + "-expired"
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Both the logout and the toast come from the main screen's own background request, so the
        // loop waits for the two together.
        waitUntil { !UserManager.getInstance().isLoggedIn() && ShadowToast.getTextOfLatestToast() == "登录已失效，请重新登录" }
        // contains rather than equals, because started() drains every queued intent and the main
        // screen may have started others.
        assertTrue(started().contains(LoginActivity::class.java.name))
    }

    @Test
    fun tokenRejectedLogsOutAndOpensLoginOnceOnlyInForeground() {
        // Observable.just delivers its item during subscribe, so the 1004 answer has been handled
        // by the time the assertions right after it run.
        val rejected = { Observable.just(ResWrapper<Any>(1004, "登录已失效", null)).subscribe(Probe()) }
        UserManager.getInstance().token = "t1"
        // The resumed game screen puts the app in the foreground, which the first phase needs.
        val screen = Robolectric.buildActivity(GameActivity::class.java).setup()
        started()   // drops a login screen that a late answer to the previous test's main screen opened
        rejected()
        assertFalse(UserManager.getInstance().isLoggedIn())
        // Exactly one login intent is expected from this rejection.
        val intents = generateSequence { app.nextStartedActivity }.toList()
        assertEquals(listOf(LoginActivity::class.java.name), intents.map { it.component?.className })

        // While that login screen exists, another rejection opens none.
        val loginCtl = Robolectric.buildActivity(LoginActivity::class.java, intents[0]).setup()
        // Each phase stores a new token first, so the user counts as logged in before the
        // rejection comes.
        UserManager.getInstance().token = "t2"
        rejected()
        assertFalse(UserManager.getInstance().isLoggedIn())
        assertEquals(emptyList<String>(), started())

        // In the background the user is logged out but no screen opens.
        loginCtl.pause().stop().destroy()
        // With the login screen destroyed and this one stopped, no screen is in front when the
        // third rejection arrives.
        screen.pause().stop()
        UserManager.getInstance().token = "t3"
        rejected()
        assertFalse(UserManager.getInstance().isLoggedIn())
        assertEquals(emptyList<String>(), started())
    }

    @Test
    fun offlineCallToastsAndStillGoesOut() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // A disconnected active network makes the app's connectivity check report offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        val probe = Probe()
        UserService.getPrivacy().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(probe)
        // The toast is checked before the looper runs, so it must be raised during subscription;
        // the call itself still goes out on the io thread.
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast())
        waitUntil { probe.got.isNotEmpty() }
        // The answer still reaches onSuccess; "113" is the privacy version the server gives unless
        // a test changes it.
        assertEquals("113", (probe.got[0] as PrivacyVersionResp).version)
    }

    @Test
    fun failuresToastTheirMessageAndReachOnFailure() {
        // An answer with a non-zero errorCode, from the stand-in: a wrong password.
        val probe = Probe()
        UserService.passwordLogin("13800138000", "wrong").subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(probe)
        waitUntil { probe.got.isNotEmpty() }
        // The server answers the wrong password with errorCode 1 and that message; the Probe
        // records it as "1 <msg>", and the same message is toasted.
        assertEquals("1 密码错误", probe.got[0])
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast())

        // Builds a retrofit HttpException with the given status and an empty body.
        fun http(code: Int) = HttpException(Response.error<Any>(code, ResponseBody.create(null, "")))
        // 500, 502 and 404 each map to their own type, 403 falls through to UNEXPECTED_ERROR, and
        // the two socket exceptions map to the connection types.
        val cases = listOf(http(500) to ApiErrorType.INTERNAL_SERVER_ERROR, http(502) to ApiErrorType.BAD_GATEWAY,
            http(404) to ApiErrorType.NOT_FOUND, http(403) to ApiErrorType.UNEXPECTED_ERROR,
            ConnectException("refused") to ApiErrorType.NETWORK_NOT_CONNECT,
            SocketTimeoutException("timeout") to ApiErrorType.CONNECTION_TIMEOUT)
        for ((error, type) in cases) {
            val p = Probe()
            // Observable.error calls onError during subscribe, so each case can be checked at
            // once.
            Observable.error<ResWrapper<Any?>>(error).subscribe(p)
            // On failure the observer passes the type's code and its enum name as the message,
            // while the toast shows type.message.
            assertEquals(listOf("${type.code} ${type.name}"), p.got)
            assertEquals(type.message, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun repeatOneKeepsTheFirstRequestAndRepeatTwoTheLatest() {
        // A PublishSubject lets the test choose when each request answers; subscribing at once
        // registers the Probe under its tag.
        fun call(p: Probe) = PublishSubject.create<ResWrapper<Any?>>().also { it.subscribe(p) }
        val a = Probe("same", 1)
        val b = Probe("same", 1)
        val first = call(a)
        // b answers first, yet with repeat 1 the earlier request under the tag is the one kept.
        call(b).onNext(ResWrapper(0, "ok", "b"))
        first.onNext(ResWrapper(0, "ok", "a"))
        first.onComplete()
        assertEquals(listOf<Any?>("a"), a.got + b.got)
        // The later request with the same tag was disposed, so its answer never reached onSuccess.
        assertTrue(b.isDisposed)

        // With repeat 2 the latest request wins instead: d is kept, and c is disposed before its
        // answer arrives.
        val c = Probe("same", 2)
        val d = Probe("same", 2)
        val earlier = call(c)
        call(d).onNext(ResWrapper(0, "ok", "d"))
        earlier.onNext(ResWrapper(0, "ok", "c"))
        assertEquals(listOf<Any?>("d"), c.got + d.got)
        assertTrue(c.isDisposed)
    }
}
