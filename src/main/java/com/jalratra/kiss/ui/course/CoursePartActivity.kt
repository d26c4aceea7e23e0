/*
 * Lists the courses of one level in a two-column grid and opens a lesson list when a course is
 * tapped. The title and course list travel in the Intent that start builds and are read back in
 * onCreate. The list is handed as is to PageAdapter, which binds a number and a name into each
 * cell. The activity listens on RxBus2 from onCreate to onDestroy and closes itself when the
 * string "back_to_course_level" arrives.
 */
package com.jalratra.kiss.ui.course

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.bgabanner.BGABannerUtil
import com.gyf.immersionbar.ImmersionBar
import com.jalratra.kiss.R
import com.jalratra.kiss.model.CourseModel
import com.jalratra.kiss.ui.BaseActivity
import com.jalratra.kiss.utilities.SpaceDecoration
import com.jalratra.kiss.utilities.setThrottleClickListener
import com.ttsea.jrxbus2.RxBus2
import com.ttsea.jrxbus2.Subscribe

class CoursePartActivity : BaseActivity() {

    private var list: ArrayList<CourseModel>? = null
    private var pageAdapter: PageAdapter? = null
    private lateinit var mRecyclerView: RecyclerView

    companion object {
        /**
         * The courses must be Parcelable CourseModel items. The "title" and "list" extras set here
         * are the keys onCreate reads back.
         */
        fun start(
            context: Context,
            level: Int,
            title: String,
            courseList: ArrayList<CourseModel>
        ) {
            val intent = Intent(context, CoursePartActivity::class.java)
            intent.putExtra("level", level)
            intent.putExtra("title", title)
            intent.putParcelableArrayListExtra("list", courseList)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_part)

        // Gives the status bar a white colour with dark icons and has ImmersionBar treat the
        // toolbar as the title bar.
        ImmersionBar.with(this).apply {
            statusBarColor(R.color.player_white)
            statusBarDarkFont(true)
            titleBar(findViewById<Toolbar>(R.id.toolbar))
            init()
        }

        // Switches the toolbar to dark text, a black back icon and a white background for this
        // screen.
        findViewById<TextView>(R.id.title).setTextColor(Color.parseColor("#333333"))
        findViewById<ImageView>(R.id.back_iv).setImageResource(R.drawable.ic_back_black)
        findViewById<View>(R.id.background).setBackgroundColor(Color.WHITE)

        val title = intent.getStringExtra("title")
        if (title != null) {
            setToolBar(title)
        }
        list = intent.getParcelableArrayListExtra<CourseModel>("list")
        mRecyclerView = findViewById(R.id.recycler)
        //设置布局管理器
        mRecyclerView.layoutManager = GridLayoutManager(this, 2)
        //设置格子间距
        mRecyclerView.addItemDecoration(SpaceDecoration(BGABannerUtil.dp2px(this, 30F)))
        //设置adapter
        pageAdapter = list?.let { PageAdapter(it) }
        mRecyclerView.adapter = pageAdapter

        // Paired with the unRegister in onDestroy.
        RxBus2.getInstance().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus2.getInstance().unRegister(this)
    }

    @Subscribe
    fun onRxBusEvent(msg: String) {
        // Any other string on the bus is ignored. "back_to_course_level" finishes this screen.
        when (msg) {
            "back_to_course_level" -> {
                finish()
            }
        }
    }

    inner class PageAdapter(private val list: ArrayList<CourseModel>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            val view =
                LayoutInflater.from(this@CoursePartActivity)
                    .inflate(R.layout.item_course_part, parent, false)
            return MyHolder(view)
        }

        override fun getItemCount(): Int {
            return list.size
        }


        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // getItemCount returns list.size, so these bounds checks pass for every position the
            // RecyclerView binds.
            if (list.size > position) {
                (holder as MyHolder).number.text = list[position].number.toString()
            }
            if (list.size > position) {
                (holder as MyHolder).lessonName.text = list[position].name
            }

            (holder as MyHolder).itemView.setThrottleClickListener(View.OnClickListener {

                // A tap passes the course's id, name and type, together with level, to
                // LessonListActivity. The position is captured at bind time, and each rebind
                // replaces the previous listener.
                LessonListActivity.start(
                    this@CoursePartActivity,
                    list[position].id,
                    list[position].name,
                    level,
                    list[position].type
                )
            })
        }

        /**
         * Caches the number view (R.id.text) and the lesson name view, so onBindViewHolder does
         * not look them up on every bind.
         */
        inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var number: TextView = itemView.findViewById(R.id.text)
            var lessonName: TextView = itemView.findViewById(R.id.lessonName)

        }
    }

}
