/*
 * Shows a full-screen pager of picture pages for a reading lesson. Each page either plays a
 * recorded sentence with animated text (listen mode) or lets the learner read the English sentence
 * aloud for a pronunciation score (speak mode). Page selection drives everything: it resets the
 * controls, restores the saved mode and calls play, which loads the sentence audio and starts the
 * text highlight. In speak mode a speech evaluator saves the learner's voice to a wav file in the
 * cache; the final result is turned into stars, and a passing score uploads that file and then a
 * record. The last page shows only the replay and share controls, and sharing needs at least one
 * passing reading.
 */
package com.jalratra.kiss.ui.course

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.iflytek.cloud.EvaluatorListener
import com.iflytek.cloud.EvaluatorResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechEvaluator
import com.jalratra.kiss.APP
import com.jalratra.kiss.R
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.core.NormalObserver
import com.jalratra.kiss.core.ioMain
import com.jalratra.kiss.model.LessonReadResp
import com.jalratra.kiss.model.UploadResp
import com.jalratra.kiss.model.UserDetailResp
import com.jalratra.kiss.service.UserService
import com.jalratra.kiss.ui.BaseActivity
import com.jalratra.kiss.utilities.Contexts
import com.jalratra.kiss.widget.GradienTextView
import com.jalratra.kiss.widget.ProgressLoading
import com.jalratra.kiss.widget.QcMediaPlayer
import com.jalratra.kiss.widget.StarView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.ttsea.jrxbus2.RxBus2
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.umeng.socialize.shareboard.ShareBoardConfig
import java.io.File
import java.io.StringReader
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Listens to its own pager for page changes; onPageSelected is also called directly at startup and
 * when a page is tapped.
 */
class CourseReadingActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    private lateinit var viewpager: ViewPager

    private lateinit var indicator: TextView
    /**
     * True shows the en field of the current sentence and false the ch field; translate flips it,
     * and every page change sets it back to true.
     */
    var isShowEn = true

    /**
     * Sentence of the selected page, set in onPageSelected before play, setText or startAsr read
     * it.
     */
    private var currentModel: LessonReadResp.ReadingModel? = null
    private var list: ArrayList<LessonReadResp.ReadingModel>? = null

    /**
     * Set after any final evaluation result, passing or not, and never cleared. Once true, the
     * headphone replay button stays visible in speak mode on every later page.
     */
    private var isRecorded: Boolean = false
    /**
     * Becomes true after the first score of 3.2 or more and is never set back to false during the
     * activity's life.
     */
    var isReportRecord = false

    val loading: ProgressLoading by lazy { ProgressLoading(this) }

    companion object {

        private const val MODE_LISTEN = 0
        private const val MODE_SPEAK = 1

        /**
         * Passes the sentences as a parcelable list under the "list" key that onCreate reads back.
         */
        fun start(context: Context, level: Int, list: ArrayList<LessonReadResp.ReadingModel>) {
            context.startActivity(Intent(context, CourseReadingActivity::class.java)
                    .putExtra("level", level)
                    .putParcelableArrayListExtra("list", list))
        }
    }

    private lateinit var speechEvaluator: SpeechEvaluator

    private lateinit var mediaPlayer: MediaPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        if (isAlmost()) setContentView(R.layout.activity_reading_almost)
        else setContentView(R.layout.activity_reading)


        // The pages come only from this extra. baseCourseId takes the first item's course_id, and
        // first() needs the list to be non-empty.
        list = intent.getParcelableArrayListExtra("list")
        baseType = 8
        baseCourseId = list?.first()?.course_id ?: 0

        back = findViewById(R.id.back)
        backList = findViewById(R.id.back_list)
        backLevel = findViewById(R.id.back_level)
        arrowLeft = findViewById(R.id.arrow_left)
        arrowRight = findViewById(R.id.arrow_right)
        listen = findViewById(R.id.listen)
        speaking = findViewById(R.id.speaking)

        text = findViewById(R.id.text)
        text2 = findViewById(R.id.text2)
        text3 = findViewById(R.id.text3)
        textLayout = findViewById(R.id.text_layout)

        viewpager = findViewById(R.id.viewpager)
        indicator = findViewById(R.id.indicator)
        share = findViewById(R.id.share)
        again = findViewById(R.id.again)
        sound = findViewById(R.id.sound)
        translate = findViewById(R.id.translate)
        headphone = findViewById(R.id.headphone)
        micphone = findViewById(R.id.micphone)
        star = findViewById(R.id.star)
        micphoneAnim = findViewById(R.id.micphone_anim)
        lastItemLayout = findViewById(R.id.last_item_layout)
        // The cast requires the micphone_anim image to hold an animation-list drawable in both
        // layouts; the evaluator callbacks start and stop it.
        animationDrawable = micphoneAnim.drawable as AnimationDrawable

        // Without a list the pager gets no adapter and shows no pages.
        viewpager.adapter = list?.let { ModelAdapter(this, it) }

        // One player is reused for every sentence: play resets it before each load, and onDestroy
        // releases it.
        mediaPlayer = MediaPlayer()

        setSpeech()

        setListener()

        // ViewPager does not report its initial page to listeners, so the first page is set up by
        // hand here. This runs after setListener, so the completion listener is already in place
        // when play starts.
        onPageSelected(0)
    }

    private lateinit var back: ImageView
    private lateinit var backList: ImageView
    private lateinit var backLevel: ImageView
    private lateinit var arrowLeft: ImageView
    private lateinit var arrowRight: ImageView
    private lateinit var listen: ImageView
    private lateinit var speaking: ImageView

    private lateinit var text: GradienTextView
    private lateinit var text2: GradienTextView
    private lateinit var text3: TextView
    private lateinit var textLayout: View

    private lateinit var share: ImageView
    private lateinit var again: ImageView
    private lateinit var sound: ImageView
    private lateinit var translate: ImageView
    private lateinit var headphone: ImageView
    private lateinit var micphone: ImageView

    private lateinit var star: StarView
    private lateinit var micphoneAnim: ImageView
    private lateinit var lastItemLayout: LinearLayout

    private lateinit var animationDrawable: AnimationDrawable

    /**
     * The mode survives page changes, because resetMode only resets the visuals and onPageSelected
     * reapplies this value.
     */
    private var mode = MODE_LISTEN

    /**
     * Configures the evaluator for plain-text results of an English sentence-reading task. It
     * records to the cache wav path that uploadAudio and the headphone button later read back.
     */
    private fun setSpeech() {
        //1.创建SpeechEvaluator对象，第二个参数未用到传null
        speechEvaluator = SpeechEvaluator.createEvaluator(this, null)
        //2.设置评测相关参数
        //设置结果等级
        speechEvaluator.setParameter("result_level", "plain")
        //设置评测语种
        speechEvaluator.setParameter("language", "en_us")

        speechEvaluator.setParameter("audio_format", "wav")
        // 设置音频保存路径
        speechEvaluator.setParameter("ise_audio_path", APP.instance().externalCacheDir?.absolutePath + "/msc/ise.wav")
        //设置评测题型
        speechEvaluator.setParameter("category", "read_sentence")
    }

    /**
     * Puts the bottom bar into a neutral state: both mode tabs shown with listen highlighted, and
     * every mode-specific control hidden. Callers then run showListen or showSpeak to reveal that
     * mode's own controls.
     */
    private fun resetMode() {
        listen.isSelected = true
        speaking.isSelected = false
        listen.visibility = View.VISIBLE
        speaking.visibility = View.VISIBLE
        lastItemLayout.visibility = View.GONE
        textLayout.visibility = View.GONE
        sound.visibility = View.GONE
        translate.visibility = View.GONE
        headphone.visibility = View.GONE
        micphone.visibility = View.GONE
        micphoneAnim.visibility = View.GONE
    }

    /**
     * Leaving speak mode while the evaluator runs stops it and calls endAsr right away, so the
     * controls disabled by startAsr are enabled again.
     */
    private fun showListen() {
        if (speechEvaluator.isEvaluating) {
            speechEvaluator.stopEvaluating()
            endAsr()
        }
        mode = MODE_LISTEN
        listen.isSelected = true
        speaking.isSelected = false
        textLayout.visibility = View.VISIBLE
        sound.visibility = View.VISIBLE
        translate.visibility = View.VISIBLE
    }

    /**
     * Shows the microphone. Before any recording the headphone is INVISIBLE rather than GONE, so
     * it keeps its space in the layout.
     */
    private fun showSpeak() {
        mode = MODE_SPEAK
        listen.isSelected = false
        speaking.isSelected = true
        textLayout.visibility = View.VISIBLE
        sound.visibility = View.VISIBLE
        micphone.visibility = View.VISIBLE
        if (isRecorded) headphone.visibility = View.VISIBLE
        else headphone.visibility = View.INVISIBLE
    }

    /**
     * On the last page the mode tabs give way to the replay and share row; resetMode hid that row
     * on every other page.
     */
    private fun showShare2Again() {
        listen.visibility = View.GONE
        speaking.visibility = View.GONE
        lastItemLayout.visibility = View.VISIBLE
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        isShowEn = true

        // The label is 1-based: index 2 of 5 items reads 3/5. It reads the pager's current item,
        // which equals position when the pager reports the change.
        indicator.text = viewpager.currentItem.inc().toString() + "/" + list?.size
        refreshArrow(position)
        currentModel = list?.get(position)
        resetMode()
        star.star(0)
        // On the last page (index 4 of 5 items) no sentence plays and any playing audio is reset.
        // On every other page the saved mode is reapplied and the sentence plays.
        if ((list?.size ?: 0) - 1 == position) {
            showShare2Again()
            if (mediaPlayer.isPlaying) mediaPlayer.reset()
        } else {
            if (mode == MODE_SPEAK) {
                showSpeak()
            } else if (mode == MODE_LISTEN) {
                showListen()
            }
            play()
        }

    }

    /**
     * With a single item, index 0 is both the first and the last page, so both arrows hide.
     */
    private fun refreshArrow(position: Int) {
        arrowRight.visibility = View.VISIBLE
        arrowLeft.visibility = View.VISIBLE
        if (position == (list?.size ?: 0) - 1) arrowRight.visibility = View.GONE
        if (position == 0) arrowLeft.visibility = View.GONE
    }

    private fun setListener() {
        back.setOnClickListener { finish() }
        // Posts the event string on RxBus2 before finishing; the plain back button only finishes.
        backList.setOnClickListener { RxBus2.getInstance().post("back_to_course_list");finish() }
        backLevel.setOnClickListener { RxBus2.getInstance().post("back_to_course_level");finish() }

        viewpager.addOnPageChangeListener(this)
        // A tap on the tab that is already selected is ignored. Otherwise the tab switches mode
        // and replays the sentence from the start.
        listen.setOnClickListener {
            if (!listen.isSelected) {
                resetMode()
                showListen()
                play()
            }
        }
        speaking.setOnClickListener {
            if (!speaking.isSelected) {
                resetMode()
                showSpeak()
                play()
            }
        }
        arrowLeft.setOnClickListener {
            // Bounds checks keep the index within 0 and size-1.
            if (viewpager.currentItem > 0) viewpager.currentItem = (viewpager.currentItem.dec())
        }
        arrowRight.setOnClickListener {
            if (viewpager.currentItem < (list?.size ?: 0) - 1) viewpager.currentItem = (viewpager.currentItem.inc())
        }
        again.setOnClickListener {
            // Jumping to index 0 triggers onPageSelected, which replays the first sentence.
            viewpager.currentItem = 0
        }
        share.setOnClickListener {
            // Sharing requires at least one recording that earned a star.
            if (!isReportRecord) {
                Contexts.showLongToast(this, "需要完成了跟读才能分享")
                return@setOnClickListener
            }

            // Fetches the user's details first, because the share link needs the child and user
            // ids and the title uses the child's name.
            UserService.userDetail(UserManager.getInstance().token)
                    .compose(ioMain(this))
                    .subscribe(object : NormalObserver<UserDetailResp>(loading) {
                        override fun onSuccess(data: UserDetailResp?, code: Int, msg: String?, tag: Any?) {

                            val url = String.format("https://share.example/h5/#/Share?course_id=%s&child_id=%s&user_id=%s",
                                    baseCourseId,
                                    data?.child_id,
                                    data?.id
                            )
                            shareUrl(url, "${data?.child_name}的配音", "快来kk英语一起学习吧~~")

                        }
                    })

        }
        sound.setOnClickListener {
            // Toggles playback: while playing, it pauses both text animations and the player.
            // Otherwise play restarts the sentence from the beginning, because play resets the
            // player.
            if (mediaPlayer.isPlaying) {
                text.endAnim()
                text2.endAnim()
                mediaPlayer.pause()
                sound.isSelected = false
            } else {
                play()
            }
        }
        // Only clears the sound selection when the clip ends; the text animations run on their own
        // durations.
        mediaPlayer.setOnCompletionListener {
            sound.isSelected = false
        }
        translate.setOnClickListener {
            // Redraws the text in the other language without replaying audio; setText also clears
            // the highlight progress.
            isShowEn = !isShowEn
            setText()
        }
        micphone.setOnClickListener {
            Log.d("--------》》》》》》》》》", "点击说话")
            // Clicking sound while audio plays takes its pause branch, so the sentence is silent
            // before recording starts.
            if (mediaPlayer.isPlaying) {
                Log.d("--------》》》》》》》》》", "mediaPlayer.isPlaying")
                sound.callOnClick()
            }
            requestPermission()
        }
        headphone.setOnClickListener {
            // Pauses any sentence audio, then replays the learner's last saved recording through
            // the shared QcMediaPlayer.
            if (mediaPlayer.isPlaying) sound.callOnClick()
            QcMediaPlayer.resetPlayer()
            QcMediaPlayer.getInstance(null).play(APP.instance().externalCacheDir?.absolutePath + "/msc/ise.wav")
        }
    }

    /**
     * Starts evaluation at once when RECORD_AUDIO is already held. Otherwise it requests the
     * permission, starts only if granted, and opens the settings dialog if refused.
     */
    private fun requestPermission() {
        if (!RxPermissions(this).isGranted(Manifest.permission.RECORD_AUDIO)) {
            RxPermissions(this).request(Manifest.permission.RECORD_AUDIO).subscribe { recordPermission ->
                if (recordPermission) {
                    Log.d("--------》》》》》》》》》", "同意录音权限")
                    startAsr()
                } else {
                    Contexts.goSettingDialog(this@CourseReadingActivity)
                }
            }
        } else {
            Log.d("--------》》》》》》》》》", "同意录音权限")
            startAsr()
        }
    }

    /**
     * Uploads the evaluator's saved wav as the multipart field "file" and hands the returned url
     * to block. block runs only on success with a non-null body.
     */
    internal fun uploadAudio(block: (url: String) -> Unit) {

        val file = File(APP.instance().externalCacheDir?.absolutePath + "/msc/ise.wav")
        val requestBody = RequestBody.create(MediaType.get("audio/*"), file)

        val multipartBody = MultipartBody.Part.createFormData("file", file.name, requestBody)

        UserService.uploadAudio(multipartBody)
                .compose(ioMain(this))
                .subscribe(object : NormalObserver<UploadResp>(){
                    override fun onSuccess(data: UploadResp?, code: Int, msg: String?, tag: Any?) {
                        if (data != null) block(data.url)
                    }
                })

    }

    /**
     * Does nothing when no sentence is selected.
     */
    private fun startAsr() {
        currentModel?.let { model ->
            QcMediaPlayer.resetPlayer()
            Log.d("--------》》》》》》》》》", "resetPlayer")
            micphoneAnim.visibility = View.VISIBLE

            // All controls and paging are disabled while evaluating; endAsr re-enables them, so
            // every path out of evaluation (last result, error, switching to listen mode) must
            // call it. The pager itself ignores isEnabled: its pages swallow touches while it is off.
            arrowLeft.isEnabled = false
            arrowRight.isEnabled = false
            listen.isEnabled = false
            speaking.isEnabled = false
            sound.isEnabled = false
            translate.isEnabled = false
            headphone.isEnabled = false
            micphone.isEnabled = false
            viewpager.isEnabled = false

            //3.开始评测
            speechEvaluator.startEvaluating(model.en, null, object : EvaluatorListener {
                override fun onResult(result: EvaluatorResult?, isLast: Boolean) {
                    // Only the final result is scored; partial results are ignored.
                    if (isLast) {
                        val xml = result!!.resultString
                        // parseXMLWithPull returns 0.0 for XML it cannot read, which lands in the
                        // retry branch below.
                        val score = parseXMLWithPull(xml)

                        // Result score thresholds: below 3.2 clears the stars and plays the retry
                        // clip, then one, two or three stars for scores up to 3.8, up to 4.4
                        // (inclusive), and above.
                        if (score < 3.2) {
                            star.star(0)
                            QcMediaPlayer.getInstance(null).play(assets.openFd("try_again.mp3"))
                        } else if (score <= 3.8) star.star(1)
                        else if (score <= 4.4) star.star(2)
                        else star.star(3)

                        // Every score that earns a star counts as a completed reading; this flag is
                        // what unlocks the share button.
                        if (score >= 3.2) {
                            isReportRecord = true
                            // Scales the five-point score to a whole percentage, dropping the
                            // fraction: 4.0 gives 80, and 3.23 gives 64.6, stored as 64.
                            val percent = (score / 5.0 * 100).toInt()
                            uploadAudio {
                                // The record is filed under the course id of the first item, which
                                // is the same id used as baseCourseId, and the evaluated sentence.
                                list?.first()?.let { first ->
                                    UserService.uploadRecord(UserManager.getInstance().token, first.course_id, 9, 0L, percent, model.id, it)
                                            .compose(ioMain(this@CourseReadingActivity))
                                            .subscribe()
                                }
                            }
                        }

                        // Set for any final result, so the headphone appears even after a failing
                        // score.
                        isRecorded = true
                        endAsr()
                    }
                }

                // The microphone animation follows detected speech rather than the whole
                // evaluation.
                override fun onBeginOfSpeech() {
                    Log.d("--------》》》》》》》》》", "开始说话")
                    animationDrawable.start()
                }

                override fun onEndOfSpeech() {
                    Log.d("--------》》》》》》》》》", "结束说话")
                    animationDrawable.stop()
                }

                override fun onVolumeChanged(p0: Int, p1: ByteArray?) {
                }

                override fun onEvent(eventType: Int, arg1: Int, arg2: Int, data: Bundle?) {
                }

                // On an error the controls are enabled again, with no stars and no upload.
                override fun onError(p0: SpeechError?) {
                    endAsr()
                }
            })

        }
    }

    /**
     * Undoes the disabling done by startAsr and shows the headphone once a recording exists.
     */
    internal fun endAsr() {
        micphoneAnim.visibility = View.GONE
        arrowLeft.isEnabled = true
        arrowRight.isEnabled = true
        listen.isEnabled = true
        speaking.isEnabled = true
        sound.isEnabled = true
        translate.isEnabled = true
        headphone.isEnabled = true
        micphone.isEnabled = true
        viewpager.isEnabled = true
        if (isRecorded) headphone.visibility = View.VISIBLE
        else headphone.visibility = View.INVISIBLE

    }

    private fun play() {

        try {

            text.endAnim()
            text2.endAnim()

            setText()

            // Silences the shared QcMediaPlayer so a recording replay does not overlap the
            // sentence.
            QcMediaPlayer.resetPlayer()

            if (mediaPlayer.isPlaying) mediaPlayer.stop()
            // MediaPlayer accepts setDataSource only in its idle state, which reset restores
            // before every new clip.
            mediaPlayer.reset()
            sound.isSelected = true

            mediaPlayer.setDataSource(currentModel?.url)
            // prepare is synchronous, so duration is known as soon as start returns.
            mediaPlayer.prepare()
            mediaPlayer.start()

            // Splits the highlight over the clip. With two segments and a 6000 ms clip, text
            // animates from 0 to 3000 ms and text2 from 3000 ms for another 3000 ms. A single
            // segment gets all 6000 ms, and text3 layouts get no animation.
            if (text2.text.isNotEmpty() && text3.text.isEmpty()) {
                text.start(mediaPlayer.duration.toLong() / 2, 0L)
                text2.start(mediaPlayer.duration.toLong() / 2, mediaPlayer.duration.toLong() / 2)
            } else if (text2.text.isEmpty()) {
                text.start(mediaPlayer.duration.toLong(), 0L)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setText() {

        // The chosen language string is split on ^. One segment goes to text at 21sp, two go to
        // text and text2 at 18sp, and three go into text3 as lines at 16sp. Four or more, or a
        // null sentence, go into text3 at 14sp with the box raised from 76dp to 120dp. An empty
        // string splits into one empty segment.
        val content = if (isShowEn) currentModel?.en else currentModel?.ch
        text.text = ""
        text2.text = ""
        text3.text = ""
        text.visibility = View.GONE
        text2.visibility = View.GONE
        text3.visibility = View.GONE

        textLayout.layoutParams.height = Contexts.dip(this, 76f)
        val segments = content?.split("^")
        when (segments?.size) {
            1 -> {
                text.apply {
                    textSize = 21f
                    text = segments[0]
                    visibility = View.VISIBLE
                }
            }
            2 -> {
                text.apply {
                    textSize = 18f
                    text = segments[0]
                    visibility = View.VISIBLE
                }
                text2.apply {
                    textSize = 18f
                    text = segments[1]
                    visibility = View.VISIBLE
                }
            }
            3 -> {
                text3.apply {
                    textSize = 16f
                    visibility = View.VISIBLE
                    text = content?.replace("^", "\n")
                }
            }
            else -> {
                text3.apply {
                    textSize = 14f
                    visibility = View.VISIBLE
                    text = content?.replace("^", "\n")
                }
                textLayout.layoutParams.height = Contexts.dip(this@CourseReadingActivity, 120f)
            }
        }

        // Clearing progress makes the next start begin with nothing highlighted.
        text.clearCurrentProgress()
        text2.clearCurrentProgress()
    }

    /**
     * Releases the player and the speech evaluator, which drops an evaluation still running.
     */
    override fun onDestroy() {
        mediaPlayer.release()
        speechEvaluator.destroy()
        super.onDestroy()
    }

    /**
     * Scans every start tag and reads the first attribute of any total_score element as a double,
     * so a later total_score overrides an earlier one. Any parse or number error ends the scan and
     * returns the value found so far, or 0.0 if none was found.
     */
    internal fun parseXMLWithPull(xmlData: String): Double {
        var totalScore = 0.0
        try {
            val factory = XmlPullParserFactory.newInstance()
            val xmlPullParser = factory.newPullParser()
            xmlPullParser.setInput(StringReader(xmlData))
            var eventType = xmlPullParser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val nodeName = xmlPullParser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> {

                        if ("total_score" == nodeName) {
                            totalScore = (xmlPullParser.getAttributeValue(0)).toDouble()
                        }

                    }
                }
                eventType = xmlPullParser.next()
            }
        } catch (e: Exception) {
        }

        return totalScore
    }

    /**
     * Opens a share board with two custom buttons. Each pick shares a web card for url with the
     * given title and description.
     */
    internal fun shareUrl(url: String, title: String, desc: String) {
        val config = ShareBoardConfig()//分享面板的配置项
        config.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_NONE)//按钮背景形状
        config.setShareboardBackgroundColor(Color.WHITE)//面板背景颜色
        config.setTitleText("分享")

        ShareAction(this)
                .addButton("微信好友", "share_wechat"
                        , "ic_share_wechat", "ic_share_wechat")
                .addButton("朋友圈", "share_wechat_circle"
                        , "ic_share_wechat_circle", "ic_share_wechat_circle")
                .setShareboardclickCallback { platform, media ->

                    val share = if (platform.mKeyword == "share_wechat") SHARE_MEDIA.WEIXIN
                    else SHARE_MEDIA.WEIXIN_CIRCLE

                    // The chosen button picks the platform above: keyword share_wechat maps to
                    // WEIXIN and any other to WEIXIN_CIRCLE. The card uses the launcher icon as
                    // its thumbnail and is sent through a new ShareAction.
                    val web = UMWeb(url)
                    web.thumb = UMImage(this, R.mipmap.ic_launcher)
                    web.title = title
                    web.description = desc

                    ShareAction(this).withMedia(web)
                            .setPlatform(share)
                            .share()
                }
                .open(config)


    }

    /**
     * Inner class, so page taps can reach the activity's pager and onPageSelected.
     */
    inner class ModelAdapter(val context: Context, val list: ArrayList<LessonReadResp.ReadingModel>) : PagerAdapter() {

        /**
         * Each page is a bare ImageView that also serves as its own key, which isViewFromObject
         * compares by identity.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): ImageView {
            val photo = ImageView(context)
            Glide.with(context).load(list[position].pic).apply(RequestOptions().optionalCenterCrop()).into(photo)
            // Tapping a page reruns setup for the current item, which replays its sentence.
            photo.setOnClickListener { onPageSelected(viewpager.currentItem) }
            // While evaluating (pager off) the page swallows taps and swipes, and keeps the pager from
            // taking the swipe.
            photo.setOnTouchListener { v, _ -> (!viewpager.isEnabled).also { if (it) v.parent.requestDisallowInterceptTouchEvent(true) } }
            container.addView(photo)
            return photo
        }

        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            val image = any as ImageView
            // Clearing cancels any pending Glide load for this view and releases its resources
            // before the view leaves the pager.
            Glide.with(context).clear(image)
            container.removeView(any)
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            return view === any
        }

        override fun getCount(): Int {
            return list.size
        }
    }

}
