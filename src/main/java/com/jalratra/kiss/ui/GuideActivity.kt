/*
 * Full-screen first-run guide that pages through three local drawables in a BGABanner; its enter
 * button and skip text both lead to MainActivity.
 */
package com.jalratra.kiss.ui

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView

import cn.bingoogolapple.bgabanner.BGABanner
import cn.bingoogolapple.bgabanner.BGALocalImageSize

import com.jalratra.kiss.R
import com.jalratra.kiss.ui.main.MainActivity

class GuideActivity : BaseActivity() {
    private lateinit var mBackgroundBanner: BGABanner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_guide)
        mBackgroundBanner = findViewById(R.id.banner_guide_background)
        // Enter and skip share one callback, and finish() drops the guide from the back stack so
        // Back from MainActivity does not return to it.
        mBackgroundBanner.setEnterSkipViewIdAndDelegate(R.id.btn_guide_enter, R.id.tv_guide_skip,
            object : BGABanner.GuideDelegate {
                override fun onClickEnterOrSkip() {
                    startActivity(Intent(this@GuideActivity, MainActivity::class.java))
                    finish()
                }
            })
        processLogic()
    }

    private fun processLogic() {
        // The size object goes in with the drawables, and FIT_XY stretches each image to fill the
        // banner whatever its aspect ratio.
        val instructionSize = BGALocalImageSize(1080, 1920, 320f, 640f)
        mBackgroundBanner.setData(
            instructionSize,
            ImageView.ScaleType.FIT_XY,
            R.drawable.bg_guide_one,
            R.drawable.bg_guide_two,
            R.drawable.bg_guide_three
        )
    }
}
