/*
 * Shows a swipeable pager of lesson images for a word, word2 or speaking lesson and plays each
 * page's audio when the page is selected or tapped. start() packs the lesson type, the word list
 * and an optional relation list into the intent. onCreate reads them, picks the layout, title and
 * background, wires the navigation and then hands the list to setPagerView. A related-course
 * dialog lists pronunciation entries; tapping one fetches a new word list from CourseService and
 * feeds it back through setPagerView. listModel is the shared state read by the arrows, the pager
 * adapter and onPageSelected, and it is replaced whole on every reload.
 */
package com.jalratra.kiss.ui.course

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.gcssloop.widget.PagerGridLayoutManager
import com.gcssloop.widget.PagerGridSnapHelper
import com.orhanobut.logger.Logger
import com.jalratra.kiss.R
import com.jalratra.kiss.core.NormalObserver
import com.jalratra.kiss.core.ioMain
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.model.CourseRelationListResp
import com.jalratra.kiss.model.GetPron
import com.jalratra.kiss.model.LessonWordResp
import com.jalratra.kiss.service.CourseService
import com.jalratra.kiss.ui.BaseActivity
import com.jalratra.kiss.utilities.setThrottleClickListener
import com.jalratra.kiss.widget.ProgressLoading
import com.jalratra.kiss.widget.QcMediaPlayer
import com.ttsea.jrxbus2.RxBus2

class CourseWord2SpeakingActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    val loading by lazy { ProgressLoading(this) }
    /**
     * Replaced as a whole by setPagerView; the arrow bounds, refreshArrow and onPageSelected all
     * index into the current value.
     */
    private lateinit var listModel: ArrayList<LessonWordResp>
    private lateinit var type: LessonType
    private lateinit var bannerContent: ViewPager
    private lateinit var arrowLeft: ImageView
    private lateinit var arrowRight: ImageView
    private lateinit var title: ImageView
    private lateinit var backLevel: ImageView
    private lateinit var backList: ImageView
    private lateinit var back: ImageView
    private lateinit var background: ConstraintLayout
    private lateinit var adapter: ModelAdapter
    private lateinit var mediaPlayer: QcMediaPlayer
    /**
     * Stays null when the intent has no "relationList" extra; null or empty hides the course
     * button and leaves the dialog list empty.
     */
    private var relationList: ArrayList<CourseRelationListResp>? = null
    private var courseType = 1
    /**
     * These getters call findViewById on every access, so they only resolve after setContentView
     * has run in onCreate.
     */
    private val choseCourseBtn: View get() = findViewById(R.id.choseCourseBtn)
    private val courseDialog: View get() = findViewById(R.id.courseDialog)
    private val dialogMask: View get() = findViewById(R.id.dialog_mask)
    private val dialogClose: View get() = findViewById(R.id.dialog_close)
    private val dialogRecycler: RecyclerView get() = findViewById(R.id.dialog_recycler)


    /**
     * Each relation row binds its own nested list of pronunciation entries; tapping an entry
     * reloads the pager with that course's words.
     */
    private val dialogAdapter =
        object : BaseQuickAdapter<CourseRelationListResp, BaseViewHolder>(
            R.layout.item_course_relation
        ) {
            override fun convert(helper: BaseViewHolder, item: CourseRelationListResp) {
                val recycler = helper.getView<RecyclerView>(R.id.recycler)
                helper.setText(R.id.title, item.name)
                // A fresh layout manager and adapter are built on every bind, because recycled
                // rows must not keep the previous item's list.
                recycler.layoutManager = LinearLayoutManager(this@CourseWord2SpeakingActivity)
                val pronAdapter = object : BaseQuickAdapter<GetPron, BaseViewHolder>(
                    R.layout.item_course_relation_pron
                ) {
                    override fun convert(helper: BaseViewHolder, item: GetPron) {
                        helper.setText(R.id.text, item.name)
                    }
                }
                // position is the tapped entry's index within this row, and it is reused as the
                // starting page of the new pager; for example, tapping the third entry opens the
                // fetched list at page 2.
                pronAdapter.setOnItemClickListener { clickedAdapter, _, position ->
                    val pron = clickedAdapter.getItem(position) as GetPron
                    // Maps the lesson type to the request's sub-type: SPEAKING 3, WORD2 2, WORD 1,
                    // and 1 for any other type.
                    val subType = when (type) {
                        LessonType.SPEAKING -> 3
                        LessonType.WORD2 -> 2
                        LessonType.WORD -> 1
                        else -> 1
                    }
                    CourseService.getPronunciation(
                        UserManager.getInstance().token,
                        pron.course_id,
                        subType
                    )
                        .compose(ioMain(this@CourseWord2SpeakingActivity))
                        .subscribe(object : NormalObserver<List<LessonWordResp>>(loading) {
                            override fun onSuccess(
                                data: List<LessonWordResp>?,
                                code: Int,
                                msg: String?,
                                tag: Any?
                            ) {
                                // A null result leaves the current pager and the open dialog
                                // unchanged.
                                data?.let {
                                    setPagerView(ArrayList(it), position)
                                }
                            }
                        })
                }
                recycler.adapter = pronAdapter
                pronAdapter.setNewData(item.get_pron)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Both layouts must contain every view id looked up below, since the binding code does not
        // branch on the layout.
        if (isAlmost()) {
            setContentView(R.layout.activity_words_speaking_almost)
        } else {
            setContentView(R.layout.activity_words_speaking)
        }
        // Both casts throw if the extra is missing; start() always supplies "type" and "model".
        type = intent.getSerializableExtra("type") as LessonType
        listModel = intent.getParcelableArrayListExtra<LessonWordResp>("model") as ArrayList<LessonWordResp>
        // start() does not put "courseType", so launches through start() keep the default of 1.
        courseType = intent.getIntExtra("courseType", 1)
        // Lesson-type code stored in the base class: WORD 2, SPEAKING 4, WORD2 13, anything else
        // 0.
        baseType =
            when (type) {
                LessonType.WORD -> 2
                LessonType.SPEAKING -> 4
                LessonType.WORD2 -> 13
                else -> 0
            }
        back = findViewById(R.id.back)
        backList = findViewById(R.id.back_list)
        backLevel = findViewById(R.id.back_level)
        title = findViewById(R.id.title)
        bannerContent = findViewById(R.id.banner_content)
        arrowLeft = findViewById(R.id.arrow_left)
        arrowRight = findViewById(R.id.arrow_right)
        background = findViewById(R.id.background)
        val titleValue = TypedValue()
        // A type outside these three leaves titleValue unresolved, so the title gets resource id 0
        // and the background keeps its layout default.
        if (type == LessonType.WORD) {
            theme.resolveAttribute(R.attr.ic_word_title, titleValue, true)
            background.setBackgroundResource(if (isAlmost()) R.drawable.bg_words_almost else R.drawable.bg_words)
        } else if (type == LessonType.SPEAKING) {
            theme.resolveAttribute(R.attr.ic_speaking_title, titleValue, true)
            background.setBackgroundResource(if (isAlmost()) R.drawable.bg_speaking_almost else R.drawable.bg_speaking)
        } else if (type == LessonType.WORD2) {
            theme.resolveAttribute(R.attr.ic_word2_title, titleValue, true)
            background.setBackgroundResource(if (isAlmost()) R.drawable.bg_words_almost else R.drawable.bg_words)
        }
        title.setImageResource(titleValue.resourceId)
        back.setOnClickListener {
            finish()
        }
        backList.setOnClickListener {
            RxBus2.getInstance().post("back_to_course_list")
            finish()
        }
        backLevel.setOnClickListener {
            RxBus2.getInstance().post("back_to_course_level")
            finish()
        }
        arrowLeft.setOnClickListener {
            if (bannerContent.currentItem > 0) {
                bannerContent.currentItem = bannerContent.currentItem - 1
            }
        }
        arrowRight.setOnClickListener {
            // Bounded by the last index so the right arrow never moves past the final page.
            if (bannerContent.currentItem < listModel.size - 1) {
                bannerContent.currentItem = bannerContent.currentItem + 1
            }
        }
        // setPagerView removes and re-adds this listener, so registering it here does not leave a
        // duplicate.
        bannerContent.addOnPageChangeListener(this)
        mediaPlayer = QcMediaPlayer.getInstance(null)
        setPagerView(listModel)
        if (intent.hasExtra("relationList")) {
            relationList = intent.getParcelableArrayListExtra<CourseRelationListResp>("relationList")
        }
        if (relationList.isNullOrEmpty()) {
            choseCourseBtn.visibility = View.GONE
        } else {
            choseCourseBtn.visibility = View.VISIBLE
        }
        choseCourseBtn.setThrottleClickListener(View.OnClickListener {
            courseDialog.visibility = View.VISIBLE
        })
        // Swallows touches so they don't reach the views under the dialog
        dialogMask.setOnClickListener {

        }
        dialogClose.setOnClickListener {
            courseDialog.visibility = View.GONE
        }
        initCourseRelationRecyclerView()
    }

    /**
     * Installs a new list as the pager content, starting at page (default 0), and closes the
     * course dialog.
     */
    fun setPagerView(list: ArrayList<LessonWordResp>, page: Int = 0) {
        // The listener is detached while the adapter is swapped so that the swap itself does not
        // run onPageSelected; it is re-attached before the page is set.
        bannerContent.removeOnPageChangeListener(this)
        listModel = list
        adapter = ModelAdapter(this, listModel)
        bannerContent.adapter = adapter
        bannerContent.addOnPageChangeListener(this)
        // With several pages the first view shows only the right arrow; refreshArrow sets the
        // exact state once a page is selected.
        if (listModel.size > 1) {
            arrowLeft.visibility = View.GONE
            arrowRight.visibility = View.VISIBLE
        } else {
            arrowLeft.visibility = View.GONE
            arrowRight.visibility = View.GONE
        }
        // An empty list shows no page, plays nothing and leaves baseCourseId unchanged.
        if (listModel.isNotEmpty()) {
            bannerContent.currentItem = page
            // Setting the page to 0 when the pager is already at 0 fires no selection callback, so
            // the first page's audio and arrows are started by hand; any other page fires
            // onPageSelected through the listener.
            if (page == 0) {
                onPageSelected(page)
            }
            baseCourseId = listModel.first().course_id
        }
        // Runs the close handler, so every reload, including the first one from onCreate, ends
        // with the dialog hidden.
        dialogClose.callOnClick()
    }

    private fun initCourseRelationRecyclerView() {
        // One row of three columns, paged horizontally; the snap helper makes each swipe land on a
        // full page of three.
        val lm = PagerGridLayoutManager(
            1,
            3,
            PagerGridLayoutManager.HORIZONTAL
        )
        dialogRecycler.isHorizontalScrollBarEnabled = true
        dialogRecycler.layoutManager = lm
        PagerGridSnapHelper().attachToRecyclerView(dialogRecycler)
        dialogRecycler.adapter = dialogAdapter
        relationList?.let { dialogAdapter.setNewData(it) }
    }

    override fun onDestroy() {
        // Releases the shared player before the activity is torn down.
        QcMediaPlayer.releasePlayer()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // When the dialog is open, Back closes it instead of leaving the activity.
        if (courseDialog.visibility == View.VISIBLE) {
            dialogClose.callOnClick()
        } else {
            super.onBackPressed()
        }
    }


    companion object {
        fun start(
            context: Context,
            level: Int,
            listModel: ArrayList<LessonWordResp>,
            type: LessonType,
            relationList: ArrayList<CourseRelationListResp>? = null
        ) {
            val intent = Intent(
                context, CourseWord2SpeakingActivity::class.java
            )
            // "level" is written here, but onCreate does not read it.
            intent.putExtra("level", level)
            intent.putExtra("type", type)
            // The relation list is added only when it is non-null, which is what the hasExtra
            // check in onCreate relies on.
            relationList?.let {
                intent.putParcelableArrayListExtra("relationList", relationList)
            }
            intent.putParcelableArrayListExtra("model", listModel)
            context.startActivity(intent)
        }
    }

    /**
     * Shows both arrows, then hides the one at an edge. With 3 pages: position 0 hides the left
     * arrow, 1 shows both, and 2 hides the right arrow. With 1 page, position 0 is also the last
     * index, so both are hidden.
     */
    private fun refreshArrow(position: Int) {
        arrowRight.visibility = View.VISIBLE
        arrowLeft.visibility = View.VISIBLE
        if (position == listModel.size - 1) {
            arrowRight.visibility = View.GONE
        }
        if (position == 0) {
            arrowLeft.visibility = View.GONE
        }
    }

    /**
     * Each page is a plain ImageView built on demand; the view itself is the key the pager tracks,
     * which is why isViewFromObject compares by identity.
     */
    inner class ModelAdapter(val context: Context, val list: ArrayList<LessonWordResp>) :
        PagerAdapter() {


        override fun instantiateItem(container: ViewGroup, position: Int): ImageView {
            Logger.d("instantiateItem position:" + position)
            val imageView = ImageView(context)
            Glide.with(context)
                .load(list[position].zhu_tu)
                .into(imageView)
            container.addView(imageView)
            imageView.setOnClickListener {
                // Tapping a page resets the shared player and replays that page's audio from the
                // start.
                QcMediaPlayer.resetPlayer()
                mediaPlayer.playUrl(list[position].zhu_mp3)
            }
            return imageView
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun getCount(): Int {
            return list.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            val v = `object` as ImageView
            // Clears the pending Glide request so that a late image load does not land in a view
            // the pager has removed.
            Glide.with(context).clear(v)
            container.removeView(v)
        }

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    /**
     * Called by the ViewPager on page changes and directly by setPagerView for page 0; it stops
     * any current audio, plays the page's clip and updates the arrows.
     */
    override fun onPageSelected(position: Int) {
        QcMediaPlayer.resetPlayer()
        mediaPlayer.playUrl(listModel[position].zhu_mp3)
        refreshArrow(position)
    }
}
