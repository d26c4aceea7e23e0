/*
 * Shows a web page in a BridgeWebView and registers three JavaScript bridge handlers. Through them
 * the page can close the screen, log the user out, or ask for the login token. The start helper
 * packs its options into intent extras, and onCreate reads them to choose between a fullscreen
 * landscape layout and a toolbar layout, and to decide which back buttons appear. Moving back to
 * the course list or level is announced by posting a string on RxBus2 before the activity
 * finishes. A getToken request that waits for login is answered when an EventLogin arrives on the
 * bus, so the activity stays registered on RxBus2 from onCreate until onDestroy.
 */
package com.jalratra.kiss.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView

import com.facebook.stetho.common.LogUtil
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.google.gson.Gson
import com.jalratra.kiss.R
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.model.JsBridgeResp
import com.jalratra.kiss.utilities.EventLogin
import com.ttsea.jrxbus2.RxBus2
import com.ttsea.jrxbus2.Subscribe

import org.json.JSONObject

class WebActivity : BaseActivity() {

    private lateinit var webView: BridgeWebView
    /**
     * Read from the extra in onCreate and checked again on every onResume to keep the landscape
     * orientation.
     */
    private var isLandScape = false

    private lateinit var url: String
    /**
     * Callback of a getToken call waiting for login, or null when none is waiting; a later waiting
     * call replaces it.
     */
    private var getTokenFunction: CallBackFunction? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isLandScape = intent.getBooleanExtra("isLandScape", false)
        val needShowButton = intent.getBooleanExtra("needShowButton", false)
        LogUtil.d("测试*************" + needShowButton)
        // requestWindowFeature has to run before setContentView below, or Android throws, so the
        // fullscreen window setup comes first.
        if (isLandScape) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Registered before the page loads, so an EventLogin posted while a getToken call waits
        // reaches onRxBusEvent.
        RxBus2.getInstance().register(this)
        setContentView(R.layout.activity_web)

        // The hasExtra checks leave baseType and baseCourseId unchanged when the extra is absent.
        if (intent.hasExtra("baseType")) {
            baseType = intent.getIntExtra("baseType", 0)
        }
        if (intent.hasExtra("baseCourseId")) {
            baseCourseId = intent.getIntExtra("baseCourseId", 0)
        }

        webView = findViewById(R.id.web)

        // In portrait this block only sets visibility; click handlers are attached to the three
        // back buttons only in the landscape branch.
        if (!isLandScape) {
            if (intent.getBooleanExtra("showToolbar", false)) {
                findViewById<View>(R.id.toolbar).visibility = View.VISIBLE
                val title = intent.getStringExtra("title")
                if (title != null) {
                    setToolBar(title)
                }

                findViewById<View>(R.id.back).visibility =
                    if (needShowButton) View.VISIBLE else View.GONE
                findViewById<View>(R.id.back_list).visibility =
                    if (needShowButton) View.VISIBLE else View.GONE
                findViewById<View>(R.id.back_level).visibility =
                    if (needShowButton) View.VISIBLE else View.GONE

            } else {
                findViewById<View>(R.id.toolbar).visibility = View.GONE
            }
        } else {
            findViewById<View>(R.id.back).visibility = if (needShowButton) View.VISIBLE else View.GONE
            findViewById<View>(R.id.back_list).visibility =
                if (needShowButton) View.VISIBLE else View.GONE
            findViewById<View>(R.id.back_level).visibility =
                if (needShowButton) View.VISIBLE else View.GONE
            findViewById<View>(R.id.back).setOnClickListener { finish() }
            findViewById<View>(R.id.back_list).setOnClickListener {
                // The posted string tells bus subscribers which screen to return to, then this
                // activity closes.
                RxBus2.getInstance().post("back_to_course_list")
                finish()
            }
            findViewById<View>(R.id.back_level).setOnClickListener {
                RxBus2.getInstance().post("back_to_course_level")
                finish()
            }
        }

        webView.settings.setAppCacheEnabled(true)
        webView.settings.setAppCachePath(cacheDir.absolutePath)
        webView.settings.setDomStorageEnabled(true)
        webView.settings.javaScriptEnabled = true

        // Appends a suffix to the default agent instead of replacing it, so the page sees the
        // normal string plus "; Android2".
        webView.settings.userAgentString = webView.settings.userAgentString + "; Android2"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Stops an HTTPS page from loading HTTP subresources; the setter exists only from API
            // 21, hence the guard.
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // Extending BridgeWebViewClient keeps jsbridge's message handling while overriding only
        // SSL errors.
        webView.webViewClient = object : BridgeWebViewClient(webView) {
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Cancelling stops the load on any certificate error instead of continuing.
                handler?.cancel()
            }
        }

        // A missing "url" extra becomes the text "null", which is then loaded.
        url = intent.getStringExtra("url").toString()
        webView.loadUrl(url)

        // 1 returns to the course list, 2 to the course level
        webView.registerHandler("back",
            BridgeHandler { data, _ ->
                when (Gson().fromJson(data, JsBridgeResp::class.java).back) {
                    // Any value other than 1 or 2 posts nothing, but finish() below still closes
                    // the screen.
                    1 -> RxBus2.getInstance().post("back_to_course_list")
                    2 -> RxBus2.getInstance().post("back_to_course_level")
                }
                finish()
            })

        // Ignores both the payload and the callback and only logs the user out.
        webView.registerHandler("setToken",
            BridgeHandler { _, _ ->
                UserManager.getInstance().logOut()
            }
        )

        webView.registerHandler(
            "getToken",
            BridgeHandler { data, function ->
                if (JSONObject(data).getString("isLogin") == "0") {
                    if (!UserManager.getInstance().needToLogin(this)) {
                        val token = UserManager.getInstance().token
                        // Every branch replies with the same shape, {"token": value}.
                        function.onCallBack(JSONObject().put("token", token).toString())
                    } else {
                        // answered in onRxBusEvent once the login completes
                        getTokenFunction = function
                    }
                } else {
                    if (UserManager.getInstance().isLoggedIn()) {
                        val token = UserManager.getInstance().token
                        function.onCallBack(JSONObject().put("token", token).toString())
                    } else {
                        function.onCallBack(JSONObject().put("token", "").toString())
                    }
                }
            }
        )
    }

    /**
     * RxBus2 calls this on EventLogin; it answers the parked getToken with the current token, then
     * clears the field so it is answered only once; with nothing parked it does nothing.
     */
    @Subscribe
    fun onRxBusEvent(event: EventLogin) {
        val token = UserManager.getInstance().token
        getTokenFunction?.onCallBack(JSONObject().put("token", token).toString())
        getTokenFunction = null
    }

    override fun onPause() {
        webView.onPause()
        super.onPause()
    }

    override fun onBackPressed() {
        // Back first walks the page's history; the activity closes only when there is no earlier
        // page.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Unregistering here means no EventLogin reaches this activity after its WebView is
        // destroyed.
        webView.destroy()
        RxBus2.getInstance().unRegister(this)
        super.onDestroy()
    }

    override fun onResume() {
        if (isLandScape) {
            // Checking first avoids setting the orientation again when it is already landscape.
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        webView.onResume()
        super.onResume()
    }

    companion object {
        /**
         * Only context, url and isLandScape must be given; the defaults give an empty title, no
         * toolbar, no back buttons and level 1.
         */
        fun start(
            context: Context,
            url: String,
            isLandScape: Boolean,
            title: String? = "",
            showToolbar: Boolean = false,
            baseType: Int? = null,
            baseCourseId: Int? = null,
            needShowButton: Boolean = false,
            level: Int = 1
        ) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("isLandScape", isLandScape)
            intent.putExtra("showToolbar", showToolbar)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            intent.putExtra("baseType", baseType)
            intent.putExtra("needShowButton", needShowButton)
            intent.putExtra("baseCourseId", baseCourseId)
            intent.putExtra("level", level)
            context.startActivity(intent)
        }

    }
}
