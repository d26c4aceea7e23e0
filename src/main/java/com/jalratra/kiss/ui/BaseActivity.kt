/*
 * Base for the app's screens. On creation it records a start time, picks a theme from the intent's
 * "level" extra, makes the volume keys adjust the music stream, and registers with ActivityManager
 * and the RxBus2 bus. onDestroy unregisters in reverse order and, when a type and course id were
 * passed to the constructor, uploads how many seconds the screen was open. The subclasses here
 * call super.onCreate before setContentView, so the theme is set before their layouts inflate.
 */
package com.jalratra.kiss.ui

import android.media.AudioManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.jalratra.kiss.R
import com.jalratra.kiss.controllers.ActivityManager
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.service.UserService
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.ttsea.jrxbus2.RxBus2

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Both values default to 0, which turns off the upload in onDestroy; GuideActivity and
 * LauncherActivity use the defaults.
 */
abstract class BaseActivity constructor(
    var baseType: Int = 0,
    var baseCourseId: Int = 0
) : RxAppCompatActivity() {

    /**
     * Set from the intent in setLevel, and 1 when the extra is absent.
     */
    var level = 0
    private var beginTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        beginTime = System.currentTimeMillis()
        setLevel()
        volumeControlStream = AudioManager.STREAM_MUSIC
        ActivityManager.instance.addActivity(this)
        RxBus2.getInstance().register(this)
    }

    override fun onDestroy() {
        val uploadTime = System.currentTimeMillis()
        // Integer division truncates to whole seconds, so 2999 ms gives 2.
        val playTime = (uploadTime - beginTime) / 1000
        // A zero on either value means nothing is recorded. The upload is fire-and-forget: a
        // failed one is dropped.
        if (baseType > 0 && baseCourseId > 0) {
            UserService.uploadRecord(
                UserManager.getInstance().token,
                baseCourseId,
                baseType,
                playTime
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({}, {})
        }
        RxBus2.getInstance().unRegister(this)
        ActivityManager.instance.removeActivity(this)
        super.onDestroy()
    }

    private fun setLevel() {
        // An absent extra gives 1, so MainTheme applies only to values outside 1..4, such as 0 or
        // 5.
        level = intent.getIntExtra("level", 1)
        when (level) {
            4 -> setTheme(R.style.level_four_theme)
            3 -> setTheme(R.style.level_three_theme)
            2 -> setTheme(R.style.level_two_theme)
            1 -> setTheme(R.style.level_one_theme)
            else -> setTheme(R.style.MainTheme)
        }
    }

    /**
     * Needs a content view holding both R.id.title and R.id.back_iv, so call it after
     * setContentView; otherwise a lookup finds nothing and the first property access throws.
     */
    protected fun setToolBar(title: String) {
        val tvTitle = findViewById<TextView>(R.id.title)
        tvTitle.text = title
        val ivBack = findViewById<View>(R.id.back_iv)
        ivBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
    }

    /**
     * Whether the screen's long side to short side ratio exceeds 1.86.
     */
    protected fun isAlmost(): Boolean {
        val wm =
            this@BaseActivity.getSystemService(WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(metrics)
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        // Dividing the longer side by the shorter gives the same answer in either orientation:
        // 1080x2340 gives about 2.17 (true), and 1080x1920 gives about 1.78 (false).
        val result = if (width > height) {
            width.toDouble() / height.toDouble()
        } else {
            height.toDouble() / width.toDouble()
        }
        return result > 1.86
    }
}
