/*
 * Shows a lesson's writing pages as a banner of pictures that the user pages through. start()
 * passes the list as a parcelable extra under "model"; onCreate reads it back, takes the course id
 * from its first entry, and hands the list to a BGABanner. The banner's adapter loads each entry's
 * pic into the page's ImageView with Glide. The three back buttons close the screen, and two of
 * them first post an event string on RxBus2.
 */
package com.jalratra.kiss.ui.course

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import cn.bingoogolapple.bgabanner.BGABanner
import com.bumptech.glide.Glide
import com.jalratra.kiss.R
import com.jalratra.kiss.model.LessonWritingResp
import com.jalratra.kiss.ui.BaseActivity
import com.ttsea.jrxbus2.RxBus2

class CourseWritingActivity : BaseActivity() {
    companion object {
        /**
         * The "model" key must match the one read by getParcelableArrayListExtra in onCreate.
         */
        fun start(context: Context, level: Int, listModel: ArrayList<LessonWritingResp>) {
            val intent = Intent(context, CourseWritingActivity::class.java)
                .putParcelableArrayListExtra("model", listModel)
                .putExtra("level", level)
            context.startActivity(intent)
        }
    }

    private lateinit var back: ImageView
    private lateinit var backList: ImageView
    private lateinit var backLevel: ImageView
    private lateinit var bannerContent: BGABanner
    private var listModel: ArrayList<LessonWritingResp>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        if (isAlmost()) {
            setContentView(R.layout.activity_writing_almost)
        } else {
            setContentView(R.layout.activity_writing)
        }
        listModel = intent.getParcelableArrayListExtra("model")
        baseType = 11
        // A null list gives course id 0, while an empty list makes first() throw
        // NoSuchElementException.
        baseCourseId = listModel?.first()?.course_id ?: 0
        back = findViewById(R.id.back)
        backList = findViewById(R.id.back_list)
        backLevel = findViewById(R.id.back_level)
        bannerContent = findViewById(R.id.banner_content)
        back.setOnClickListener { finish() }
        backList.setOnClickListener {
            RxBus2.getInstance().post("back_to_course_list")
            finish()
        }
        backLevel.setOnClickListener {
            RxBus2.getInstance().post("back_to_course_level")
            finish()
        }
        // Each page is inflated from item_image, and the third argument is null.
        bannerContent.setData(
            R.layout.item_image,
            listModel,
            null
        )
        // For each page the adapter looks up the ImageView inside item_image and loads that
        // entry's pic into it.
        bannerContent.setAdapter(BGABanner.Adapter<LinearLayout, LessonWritingResp> { _, itemView, model, _ ->
            val view = itemView.findViewById<ImageView>(R.id.image)
            Glide.with(this@CourseWritingActivity).load(model.pic).into(view)
        })
        // Auto play is turned off, so the banner does not page by itself.
        bannerContent.setAutoPlayAble(false)
    }
}
