/*
 * Shows the lesson menu for one course. onCreate reads the course id and type from the intent, and
 * getData asks the server which sections exist. processData then hides the sections that are
 * missing, wires the game and phonics entries, and calls startDownload once storage permission is
 * held. For song, writing and reading, startDownload maps remote media to local paths with
 * urlToFilePath. When isNeedDownload reports that files are missing, it queues the remote URLs as
 * an Aria download group tagged "lesson_<courseId>_<section>"; otherwise it attaches the click
 * handler at once. The DownloadGroup handlers match that tag to show, fill and hide the section's
 * progress ring, and a completed group attaches the click.
 */
package com.jalratra.kiss.ui.course

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.arialyy.annotations.DownloadGroup
import com.arialyy.aria.core.Aria
import com.arialyy.aria.core.download.DownloadGroupTask
import com.orhanobut.logger.Logger
import com.jalratra.kiss.R
import com.jalratra.kiss.controllers.ToastManager
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.core.NormalObserver
import com.jalratra.kiss.core.ioMain
import com.jalratra.kiss.model.CourseRelationListResp
import com.jalratra.kiss.model.LessonGameResp
import com.jalratra.kiss.model.LessonListResp
import com.jalratra.kiss.model.LessonReadResp
import com.jalratra.kiss.model.LessonSongResp
import com.jalratra.kiss.model.LessonWordResp
import com.jalratra.kiss.model.LessonWritingResp
import com.jalratra.kiss.service.CourseService
import com.jalratra.kiss.ui.BaseActivity
import com.jalratra.kiss.ui.WebActivity
import com.jalratra.kiss.utilities.getDownloadLessonPathDir
import com.jalratra.kiss.utilities.goSettingDialog
import com.jalratra.kiss.utilities.isNeedDownload
import com.jalratra.kiss.utilities.removeDuplicate
import com.jalratra.kiss.utilities.setThrottleClickListener
import com.jalratra.kiss.utilities.startTask
import com.jalratra.kiss.utilities.urlToFilePath
import com.jalratra.kiss.widget.CircleProgressView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.ttsea.jrxbus2.RxBus2
import com.ttsea.jrxbus2.Subscribe

import io.reactivex.functions.Consumer

/**
 * A section's image gets its click handler only after that section's data has loaded, and after
 * its download has finished where one is needed. Until then, this class sets no action for a tap
 * on it.
 */
class LessonListActivity : BaseActivity() {

    private lateinit var songChant: ImageView
    /**
     * Only the song, reading and writing rings are shown, filled and hidden by the DownloadGroup
     * handlers below.
     */
    private lateinit var songChantProgress: CircleProgressView
    private lateinit var wordsGame: ImageView
    private lateinit var speaking: ImageView
    private lateinit var speakingProgress: CircleProgressView
    private lateinit var speakingGame: ImageView
    private lateinit var phonics: ImageView
    private lateinit var words: ImageView
    private lateinit var wordsProgress: CircleProgressView
    private lateinit var phonicsGame: ImageView
    private lateinit var reading: ImageView
    private lateinit var readingProgress: CircleProgressView
    private lateinit var readingGame: ImageView
    private lateinit var writing: ImageView
    private lateinit var writingProgress: CircleProgressView
    private lateinit var words2: ImageView
    private lateinit var words2Progress: CircleProgressView
    private lateinit var words2Game: ImageView

    /**
     * Set to 0 when the intent lacks the extra. It is also built into every download tag, so the
     * group handlers react only to groups whose tag carries this course's id.
     */
    private var courseId: Int = 0
    /**
     * A value of 3 sends the word, second-word and speaking fetches through courseRelation first;
     * any other value fetches them by courseId directly.
     */
    private var courseType: Int = 1

    /**
     * Every flag starts true, and getData's success callback overwrites all of them before it
     * calls processData, which is the only route to startDownload.
     */
    private var hasSongs = true
    private var hasSpeaking = true
    private var hasReading = true
    private var hasWriting = true
    private var hasWords = true
    private var hasWords2 = true
    private var hasWordsGame = true
    private var hasSpeakingGame = true
    private var hasPhonics = true
    private var hasPhonicsGame = true
    private var hasReadingGame = true
    private var hasWords2Game = true

    /**
     * Holds local file paths, not server URLs. It stays null until the song response arrives, and
     * a song tap does nothing while it is null.
     */
    private var songModel: LessonSongResp? = null

    /**
     * Read once when the activity object is built, and every service request below sends this same
     * value.
     */
    private val token = UserManager.getInstance().token

    /**
     * Cleared and refilled in place on each successful fetch. Click handlers pass an ArrayList
     * copy, so a later refill does not alter the list already handed to an opened lesson.
     */
    private var wordsList: MutableList<LessonWordResp> = mutableListOf()
    private var words2List: MutableList<LessonWordResp> = mutableListOf()
    private var speakingList: MutableList<LessonWordResp> = mutableListOf()

    /**
     * Entries carry local pic paths built by urlToFilePath rather than the server's URLs.
     */
    private var writingList: MutableList<LessonWritingResp> = mutableListOf()
    private var readingList: MutableList<LessonReadResp.ReadingModel> = mutableListOf()

    /**
     * Filled only on the courseType 3 path, and left empty otherwise, in which case the click
     * passes an empty copy.
     */
    private var wordsRelationList = listOf<CourseRelationListResp>()
    private var words2RelationList = listOf<CourseRelationListResp>()
    private var speakingRelationList = listOf<CourseRelationListResp>()

    companion object {
        // The level extra is read by BaseActivity into level, which picks the theme.
        fun start(context: Context, courseId: Int, courseName: String, level: Int, type: Int) {
            // These extra keys must match the reads in onCreate, where courseId defaults to 0 and
            // type defaults to 1 when the extra is missing.
            val intent = Intent(context, LessonListActivity::class.java)
            intent.putExtra("courseId", courseId)
            intent.putExtra("courseName", courseName)
            intent.putExtra("level", level)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }

    /**
     * Views are bound before getData, because its callback leads to processData and startDownload,
     * and both of them use these lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lesson_list)
        // Registration must come before any download starts. The group-task callbacks reach this
        // activity's DownloadGroup-annotated handlers through the generated listener proxy.
        Aria.download(this).register()
        // Paired with unRegister in onDestroy, and lets onRxBusEvent close this screen.
        RxBus2.getInstance().register(this)

        songChant = findViewById(R.id.song_chant)
        songChantProgress = findViewById(R.id.song_chant_progress)
        words = findViewById(R.id.words)
        wordsGame = findViewById(R.id.words_game)
        speaking = findViewById(R.id.speaking)
        speakingProgress = findViewById(R.id.speaking_progress)
        speakingGame = findViewById(R.id.speaking_game)
        phonics = findViewById(R.id.phonics)
        wordsProgress = findViewById(R.id.words_progress)
        phonicsGame = findViewById(R.id.phonics_game)
        reading = findViewById(R.id.reading)
        readingProgress = findViewById(R.id.reading_progress)
        readingGame = findViewById(R.id.reading_game)
        writing = findViewById(R.id.writing)
        writingProgress = findViewById(R.id.writing_progress)
        words2 = findViewById(R.id.words2)
        words2Progress = findViewById(R.id.words2_progress)
        words2Game = findViewById(R.id.words2_game)

        // The toolbar title is set only when a courseName extra is present.
        intent.getStringExtra("courseName")?.let { setToolBar(it) }
        courseId = intent.getIntExtra("courseId", 0)
        courseType = intent.getIntExtra("type", 1)

        checkMediaVolume()

        getData()

        findViewById<TextView>(R.id.game).visibility = View.GONE

        findViewById<TextView>(R.id.game).setOnClickListener {
            startActivity(Intent(this, GameActivity::class.java))
        }
    }

    /**
     * Only shows a toast and never changes the volume. For example, with a maximum of 15 and a
     * minimum of 0, the threshold is 4.5, so volume 0 gets the muted toast and volumes 1 to 4 get
     * the low-volume toast.
     */
    private fun checkMediaVolume() {
        val audio = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (currentVolume == audio.getStreamMinVolume(AudioManager.STREAM_MUSIC)) {
            ToastManager.instance.showToast("您手机是静音状态")
        } else if (currentVolume <= (maxVolume * 0.3)) {
            ToastManager.instance.showToast("您现在音量过小")
        }
    }

    /**
     * stopAllTask sits inside its own try block, so an exception from the download library cannot
     * skip the bus unregistration below.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            Aria.download(this).stopAllTask()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        RxBus2.getInstance().unRegister(this)
    }

    /**
     * Either of the two navigation messages closes this screen; any other string is ignored.
     */
    @Subscribe
    fun onRxBusEvent(msg: String) {
        if (msg == "back_to_course_list" || msg == "back_to_course_level") {
            finish()
        }
    }

    /**
     * Only onSuccess is overridden here, and processData runs only from it. If that callback never
     * fires, no section gets hidden, wired or loaded.
     */
    private fun getData() {
        CourseService.getLessonList(token, courseId)
            .compose(ioMain(this))
            .subscribe(object : NormalObserver<LessonListResp>(null) {
                // A missing response or a missing field counts as 0, which hides the section.
                override fun onSuccess(data: LessonListResp?, code: Int, msg: String?, tag: Any?) {
                    // For example, songs = 1 keeps the song entry, while 0, 2 or a missing value
                    // hides it, because only an exact 1 passes.
                    hasSongs = data?.songs == 1
                    hasSpeaking = data?.speakings == 1
                    hasReading = data?.readings == 1
                    hasWriting = data?.writings == 1
                    hasWords = data?.word_intros == 1
                    hasWords2 = data?.word_two == 1
                    hasWordsGame = data?.word_games == 1
                    hasSpeakingGame = data?.speaking_games == 1
                    hasPhonics = data?.phonics == 1
                    hasPhonicsGame = data?.phonic_games == 1
                    hasReadingGame = data?.reading_games == 1
                    hasWords2Game = data?.word_two_games == 1
                    processData()
                }
            })
    }

    /**
     * Hides each disabled entry. For each enabled game or phonics entry, it fetches the URL and
     * attaches the launch click once that URL arrives. The content sections are not wired here;
     * startDownload does that after the permission check at the end.
     */
    private fun processData() {
        // 关闭唱歌
        if (!hasSongs) songChant.visibility = View.GONE

        // 关闭说
        if (!hasSpeaking) speaking.visibility = View.GONE

        // 关闭读
        if (!hasReading) reading.visibility = View.GONE

        // 关闭写
        if (!hasWriting) writing.visibility = View.GONE

        // 关闭词
        if (!hasWords) words.visibility = View.GONE

        // 关闭词2
        if (!hasWords2) words2.visibility = View.GONE

        // 关闭词游戏
        if (!hasWordsGame) {
            wordsGame.visibility = View.GONE
        } else {
            // needShow is the flag getGameLesson passes, true when the server supplied a new_url.
            // The int argument differs per entry (3 here, then 14, 5, 6, 7 and 10 below), and
            // WebActivity alone decides its meaning.
            getGameLesson(LessonGameType.WORDS_GAME) { url, needShow ->
                wordsGame.setThrottleClickListener(View.OnClickListener {
                    WebActivity.start(this, url, true, null, false, 3, courseId, needShow, level)
                })
            }
        }

        // 关闭词2游戏
        if (!hasWords2Game) {
            words2Game.visibility = View.GONE
        } else {
            getGameLesson(LessonGameType.WORDS2_GAME) { url, needShow ->
                words2Game.setThrottleClickListener(View.OnClickListener {
                    WebActivity.start(this, url, true, null, false, 14, courseId, needShow, level)
                })
            }
        }

        // 关闭说游戏
        if (!hasSpeakingGame) {
            speakingGame.visibility = View.GONE
        } else {
            getGameLesson(LessonGameType.SPEAKING_GAME) { url, needShow ->
                speakingGame.setThrottleClickListener(View.OnClickListener {
                    WebActivity.start(this, url, true, null, false, 5, courseId, needShow, level)
                })
            }
        }

        // 关闭拼读
        if (!hasPhonics) {
            phonics.visibility = View.GONE
        } else {
            getGameLesson(LessonGameType.PHONICS) { url, needShow ->
                phonics.setThrottleClickListener(View.OnClickListener {
                    WebActivity.start(this, url, true, null, false, 6, courseId, needShow, level)
                })
            }
        }

        // 关闭拼读游戏
        if (!hasPhonicsGame) {
            phonicsGame.visibility = View.GONE
        } else {
            getGameLesson(LessonGameType.PHONICS_GAME) { url, needShow ->
                phonicsGame.setThrottleClickListener(View.OnClickListener {
                    WebActivity.start(this, url, true, null, false, 7, courseId, needShow, level)
                })
            }
        }

        // 关闭读游戏
        if (!hasReadingGame) {
            readingGame.visibility = View.GONE
        } else {
            getGameLesson(LessonGameType.READING_GAME) { url, needShow ->
                readingGame.setThrottleClickListener(View.OnClickListener {
                    WebActivity.start(this, url, true, null, false, 10, courseId, needShow, level)
                })
            }
        }

        // If the permission is already held, loading starts at once. Otherwise it starts only
        // after the user grants the permission, and a denial opens the settings dialog, so no
        // content section gets loaded or wired.
        if (!RxPermissions(this).isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(object :
                Consumer<Boolean> {
                override fun accept(granted: Boolean?) {
                    if (granted == true) {
                        startDownload()
                    } else {
                        this@LessonListActivity.goSettingDialog()
                    }
                }
            })
        } else {
            startDownload()
        }
    }

    /**
     * Prefers new_url over url: a non-empty new_url is passed with true, otherwise url is passed
     * with false. A null response never calls block, so that entry stays without a click handler.
     */
    private fun getGameLesson(lessonGameType: LessonGameType, block: (url: String, isNew: Boolean) -> Unit) {
        CourseService.getLessonGame(token, courseId, lessonGameType.value)
            .compose(ioMain(this))
            .subscribe(object : NormalObserver<LessonGameResp>() {
                override fun onSuccess(data: LessonGameResp?, code: Int, msg: String?, tag: Any?) {
                    data?.run {
                        if (new_url.isNullOrEmpty()) {
                            block.invoke(url, false)
                        } else {
                            block.invoke(new_url, true)
                        }
                    }
                }
            })
    }

    /**
     * Reads songModel when the tap happens, not when the handler is attached, so the tap uses
     * whatever local paths were stored last.
     */
    private fun songClick() {
        songChant.setThrottleClickListener(View.OnClickListener {
            songModel?.let {
                CourseSongActivity.start(this@LessonListActivity, level, it)
            }
        })
    }

    /**
     * Called after each successful word fetch. The list is checked at tap time, so if a later
     * fetch leaves it empty, taps do nothing.
     */
    fun wordClick() {
        words.setThrottleClickListener(View.OnClickListener {
            if (wordsList.isNotEmpty()) {
                CourseWord2SpeakingActivity.start(
                    this@LessonListActivity,
                    level,
                    ArrayList(wordsList),
                    LessonType.WORD,
                    ArrayList(wordsRelationList)
                )
            }
        })
    }

    /**
     * Same pattern as wordClick, for the second word list with LessonType.WORD2.
     */
    fun word2Click() {
        words2.setThrottleClickListener(View.OnClickListener {
            if (words2List.isNotEmpty()) {
                CourseWord2SpeakingActivity.start(
                    this@LessonListActivity,
                    level,
                    ArrayList(words2List),
                    LessonType.WORD2,
                    ArrayList(words2RelationList)
                )
            }
        })
    }

    /**
     * Same pattern as wordClick, for the speaking list with LessonType.SPEAKING.
     */
    fun speakingClick() {
        speaking.setThrottleClickListener(View.OnClickListener {
            if (speakingList.isNotEmpty()) {
                CourseWord2SpeakingActivity.start(
                    this@LessonListActivity,
                    level,
                    ArrayList(speakingList),
                    LessonType.SPEAKING,
                    ArrayList(speakingRelationList)
                )
            }
        })
    }

    /**
     * Reached either when all writing images are already local or when their download group
     * completes, and it always hands on the local paths.
     */
    private fun writingClick() {
        writing.setThrottleClickListener(View.OnClickListener {
            if (writingList.isNotEmpty()) {
                CourseWritingActivity.start(
                    this@LessonListActivity,
                    level,
                    ArrayList(writingList)
                )
            }
        })
    }

    /**
     * Reached either when the reading pictures and audio are already local or when their group
     * completes, and it hands on items whose pic and url are local paths.
     */
    private fun readingClick() {
        reading.setThrottleClickListener(View.OnClickListener {
            if (readingList.isNotEmpty()) {
                CourseReadingActivity.start(
                    this@LessonListActivity,
                    level,
                    ArrayList(readingList)
                )
            }
        })
    }

    /**
     * Sends independent requests for each enabled section, so responses and download groups may
     * finish in any order. Each path ends by attaching its section's click handler, either
     * directly or through the DownloadGroup callbacks.
     */
    private fun startDownload() {
        if (hasSongs) {
            CourseService.getLessonSong(token, courseId)
                .compose(ioMain(this))
                .subscribe(object : NormalObserver<LessonSongResp>() {
                    override fun onSuccess(data: LessonSongResp?, code: Int, msg: String?, tag: Any?) {
                        // Inside the data?.run block below, this refers to the response, so the
                        // observer is captured here first.
                        val observer = this
                        data?.run {
                            // Only the song model gets the local paths. The fields of data itself
                            // keep their remote values, which the download list below uses.
                            songModel = LessonSongResp(
                                id,
                                course_id,
                                urlToFilePath(courseId, LessonType.SONG, url),
                                urlToFilePath(courseId, LessonType.SONG, pic),
                                mode
                            )

                            // The check runs on local paths, while the download queues the remote
                            // URLs. The extend field is the tag that the group handlers compare
                            // against; for example, course 12 gives "lesson_12_song".
                            if (isNeedDownload(
                                    courseId,
                                    LessonType.SONG,
                                    listOf(songModel!!.pic, songModel!!.url)
                                )
                            ) {
                                val entityList = listOf(url, pic)
                                Aria.download(observer).loadGroup(entityList)
                                    .setDirPath(getDownloadLessonPathDir(courseId, LessonType.SONG))
                                    .setExtendField("lesson_" + courseId + "_song")
                                    .unknownSize()
                                    .startTask()
                            } else {
                                // The files are already present locally, so the click is wired
                                // without any download.
                                songClick()
                            }
                        }
                    }
                })
        }

        if (hasWords) {
            // For courseType 3, the words are fetched with the id of the first relation entry, or
            // with courseId when the relation list is empty.
            if (courseType == 3) {
                // The third argument is 1 for words, 2 for second words and 3 for speaking. The
                // words are then fetched with the id of the first relation entry, or with courseId
                // when the list is empty.
                CourseService.courseRelation(token, courseId, 1)
                    .compose(ioMain(this))
                    .subscribe(object : NormalObserver<List<CourseRelationListResp>>() {
                        override fun onSuccess(
                            data: List<CourseRelationListResp>?,
                            code: Int,
                            msg: String?,
                            tag: Any?
                        ) {
                            data?.run {
                                wordsRelationList = this

                                // Inside run, this is the relation list, so the nested request
                                // needs this@LessonListActivity for ioMain.
                                CourseService.getLessonWord(token, firstOrNull()?.id ?: courseId)
                                    .compose(ioMain(this@LessonListActivity))
                                    .subscribe(object : NormalObserver<List<LessonWordResp>>() {
                                        override fun onSuccess(
                                            data: List<LessonWordResp>?,
                                            code: Int,
                                            msg: String?,
                                            tag: Any?
                                        ) {
                                            // The list is cleared before the null check, so a null
                                            // response leaves it empty, and any handler already
                                            // attached then does nothing on tap.
                                            wordsList.clear()
                                            data?.run {
                                                wordsList.addAll(this)
                                                wordClick()
                                            }
                                        }
                                    })
                            }
                        }
                    })
            } else {
                // For every type other than 3, the words are fetched directly by courseId and
                // relations stay empty.
                CourseService.getLessonWord(token, courseId)
                    .compose(ioMain(this))
                    .subscribe(object : NormalObserver<List<LessonWordResp>>() {
                        override fun onSuccess(
                            data: List<LessonWordResp>?,
                            code: Int,
                            msg: String?,
                            tag: Any?
                        ) {
                            wordsList.clear()
                            data?.run {
                                wordsList.addAll(this)
                                wordClick()
                            }
                        }
                    })
            }
        }

        if (hasWords2) {
            if (courseType == 3) {
                // Same two-step flow as the words, using 2 and getLessonWordTwo, and storing into
                // words2RelationList.
                CourseService.courseRelation(token, courseId, 2)
                    .compose(ioMain(this))
                    .subscribe(object : NormalObserver<List<CourseRelationListResp>>() {
                        override fun onSuccess(
                            data: List<CourseRelationListResp>?,
                            code: Int,
                            msg: String?,
                            tag: Any?
                        ) {
                            data?.run {
                                words2RelationList = this

                                CourseService.getLessonWordTwo(token, firstOrNull()?.id ?: courseId)
                                    .compose(ioMain(this@LessonListActivity))
                                    .subscribe(object : NormalObserver<List<LessonWordResp>>() {
                                        override fun onSuccess(
                                            data: List<LessonWordResp>?,
                                            code: Int,
                                            msg: String?,
                                            tag: Any?
                                        ) {
                                            words2List.clear()
                                            data?.run {
                                                words2List.addAll(this)
                                                word2Click()
                                            }
                                        }
                                    })
                            }
                        }
                    })
            } else {
                CourseService.getLessonWordTwo(token, courseId)
                    .compose(ioMain(this))
                    .subscribe(object : NormalObserver<List<LessonWordResp>>() {
                        override fun onSuccess(
                            data: List<LessonWordResp>?,
                            code: Int,
                            msg: String?,
                            tag: Any?
                        ) {
                            words2List.clear()
                            data?.run {
                                words2List.addAll(this)
                                word2Click()
                            }
                        }
                    })
            }
        }

        if (hasSpeaking) {
            if (courseType == 3) {
                // Same two-step flow as the words, using 3 and getLessonSpeaking, and storing into
                // speakingRelationList.
                CourseService.courseRelation(token, courseId, 3)
                    .compose(ioMain(this))
                    .subscribe(object : NormalObserver<List<CourseRelationListResp>>() {
                        override fun onSuccess(
                            data: List<CourseRelationListResp>?,
                            code: Int,
                            msg: String?,
                            tag: Any?
                        ) {
                            data?.run {
                                speakingRelationList = this

                                CourseService.getLessonSpeaking(token, firstOrNull()?.id ?: courseId)
                                    .compose(ioMain(this@LessonListActivity))
                                    .subscribe(object : NormalObserver<List<LessonWordResp>>() {
                                        override fun onSuccess(
                                            data: List<LessonWordResp>?,
                                            code: Int,
                                            msg: String?,
                                            tag: Any?
                                        ) {
                                            speakingList.clear()
                                            data?.run {
                                                speakingList.addAll(this)
                                                speakingClick()
                                            }
                                        }
                                    })
                            }
                        }
                    })
            } else {
                CourseService.getLessonSpeaking(token, courseId)
                    .compose(ioMain(this))
                    .subscribe(object : NormalObserver<List<LessonWordResp>>() {
                        override fun onSuccess(
                            data: List<LessonWordResp>?,
                            code: Int,
                            msg: String?,
                            tag: Any?
                        ) {
                            speakingList.clear()
                            data?.run {
                                speakingList.addAll(this)
                                speakingClick()
                            }
                        }
                    })
            }
        }

        if (hasWriting) {
            // Writing has no relation step, so it is always fetched by courseId whatever the
            // course type.
            CourseService.getLessonWriting(token, courseId)
                .compose(ioMain(this))
                .subscribe(object : NormalObserver<List<LessonWritingResp>>() {
                    override fun onSuccess(
                        data: List<LessonWritingResp>?,
                        code: Int,
                        msg: String?,
                        tag: Any?
                    ) {
                        val observer = this
                        // The list is cleared before the null check, so a null response leaves
                        // writingList empty, and writingClick is then never called.
                        writingList.clear()
                        data?.run {
                            // Builds local-path copies of each item, while the response itself
                            // keeps the remote pic values for the download list below.
                            forEach {
                                writingList.add(
                                    LessonWritingResp(
                                        it.id,
                                        it.course_id,
                                        urlToFilePath(courseId, LessonType.WRITING, it.pic)
                                    )
                                )
                            }

                            val entityList = arrayListOf<String>()
                            writingList.forEach {
                                entityList.add(it.pic)
                            }
                            if (isNeedDownload(courseId, LessonType.WRITING, entityList)) {
                                // 下载
                                // 先清除重复的数据
                                val innerEntityList: MutableList<String> = ArrayList()
                                // Draws on the response's remote pics, not the local copies, and
                                // skips empty ones before the list goes through removeDuplicate.
                                forEach {
                                    if (it.pic.isNotEmpty()) innerEntityList.add(it.pic)
                                }
                                val entityList: MutableList<String> = removeDuplicate(innerEntityList)
                                Aria.download(observer).loadGroup(entityList)
                                    .setDirPath(getDownloadLessonPathDir(courseId, LessonType.WRITING))
                                    .setExtendField("lesson_" + courseId + "_writing")
                                    .unknownSize()
                                    .startTask()
                            } else {
                                writingClick()
                            }
                        }
                    }
                })
        }

        if (hasReading) {
            // Reading has no relation step and is always fetched by courseId.
            CourseService.getLessonReading(token, courseId)
                .compose(ioMain(this))
                .subscribe(object : NormalObserver<LessonReadResp>() {
                    override fun onSuccess(data: LessonReadResp?, code: Int, msg: String?, tag: Any?) {
                        val observer = this
                        readingList.clear()
                        data?.run {
                            // Copies every field of each item and replaces only pic and url with
                            // local paths.
                            info.forEach {
                                readingList.add(
                                    LessonReadResp.ReadingModel(
                                        it.id,
                                        it.course_id,
                                        it.ch,
                                        it.en,
                                        it.length,
                                        urlToFilePath(courseId, LessonType.READING, it.pic),
                                        urlToFilePath(courseId, LessonType.READING, it.url)
                                    )
                                )
                            }

                            val entityList = arrayListOf<String>()
                            readingList.forEach {
                                entityList.add(it.pic)
                                entityList.add(it.url)
                            }
                            // The check covers the local pic and audio paths, as the download below
                            // queues both.
                            if (isNeedDownload(courseId, LessonType.READING, entityList)) {
                                // 下载
                                // 先清除重复的数据
                                val innerEntityList: MutableList<String> = ArrayList()
                                // Each item can add up to two remote entries, its picture and its
                                // audio, and each is added only when it is non-empty.
                                info.forEach {
                                    if (it.pic.isNotEmpty()) innerEntityList.add(it.pic)
                                    if (it.url.isNotEmpty()) innerEntityList.add(it.url)
                                }
                                val entityList: MutableList<String> = removeDuplicate(innerEntityList)
                                Aria.download(observer).loadGroup(entityList)
                                    .setDirPath(getDownloadLessonPathDir(courseId, LessonType.READING))
                                    .setExtendField("lesson_" + courseId + "_reading")
                                    .unknownSize()
                                    .startTask()
                            } else {
                                readingClick()
                            }
                        }
                    }
                })
        }
    }

    /**
     * Switches to the UI thread before changing visibility. A tag from another course, or from a
     * section without a ring, matches no branch and is ignored.
     */
    @DownloadGroup.onTaskStart
    fun groupTaskStart(task: DownloadGroupTask) {
        runOnUiThread {
            if (task.entity.str == "lesson_" + courseId + "_song") {
                songChantProgress.visibility = View.VISIBLE
            } else if (task.entity.str == "lesson_" + courseId + "_reading") {
                readingProgress.visibility = View.VISIBLE
            } else if (task.entity.str == "lesson_" + courseId + "_writing") {
                writingProgress.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Makes the same visibility change as groupTaskStart, so the ring appears at whichever of the
     * two callbacks comes first.
     */
    @DownloadGroup.onPre
    fun groupTaskPre(task: DownloadGroupTask) {
        runOnUiThread {
            if (task.entity.str == "lesson_" + courseId + "_song") {
                songChantProgress.visibility = View.VISIBLE
            } else if (task.entity.str == "lesson_" + courseId + "_reading") {
                readingProgress.visibility = View.VISIBLE
            } else if (task.entity.str == "lesson_" + courseId + "_writing") {
                writingProgress.visibility = View.VISIBLE
            }
        }
    }

    @DownloadGroup.onTaskResume
    fun groupTaskResume(task: DownloadGroupTask?) {
        // Skips null tasks and tasks already complete, so resuming a finished group does not bring
        // back a ring that refreshProgressView hid.
        if (task == null || task.isComplete) return
        runOnUiThread {
            if (task.entity.str == "lesson_" + courseId + "_song") {
                songChantProgress.visibility = View.VISIBLE
            } else if (task.entity.str == "lesson_" + courseId + "_reading") {
                readingProgress.visibility = View.VISIBLE
            } else if (task.entity.str == "lesson_" + courseId + "_writing") {
                writingProgress.visibility = View.VISIBLE
            }
        }
    }

    @DownloadGroup.onTaskFail
    fun groupTaskFail(task: DownloadGroupTask?) {
        // A failed group hides its ring but attaches no click, so that section stays without a
        // handler on this screen.
        task ?: return
        refreshProgressView(task, false)
    }

    @DownloadGroup.onTaskComplete
    fun groupTaskComplete(task: DownloadGroupTask) {
        // Completion both hides the ring and attaches the section's click through
        // refreshProgressView.
        refreshProgressView(task, true)
    }

    @DownloadGroup.onTaskRunning
    fun groupTaskRunning(task: DownloadGroupTask) {
        // Passes the entity's percent straight to the matching ring's setValue, with no scaling in
        // this class.
        val entity = task.entity
        Logger.d("str: ${task.entity.str}, progress:${task.entity.percent}")
        if (task.entity.str == "lesson_" + courseId + "_song") {
            songChantProgress.setValue(entity.percent)
        } else if (task.entity.str == "lesson_" + courseId + "_reading") {
            readingProgress.setValue(entity.percent)
        } else if (task.entity.str == "lesson_" + courseId + "_writing") {
            writingProgress.setValue(entity.percent)
        }
    }

    /**
     * Shared by failure and completion. Both hide the matching ring, but only completion wires the
     * click; for example, a finished "lesson_12_reading" group in course 12 calls readingClick.
     */
    private fun refreshProgressView(task: DownloadGroupTask, isSuccess: Boolean) {
        if (task.entity.str == "lesson_" + courseId + "_song") {
            songChantProgress.visibility = View.GONE
            if (isSuccess) songClick()
        } else if (task.entity.str == "lesson_" + courseId + "_reading") {
            readingProgress.visibility = View.GONE
            if (isSuccess) readingClick()
        } else if (task.entity.str == "lesson_" + courseId + "_writing") {
            writingProgress.visibility = View.GONE
            if (isSuccess) writingClick()
        }
    }

}
