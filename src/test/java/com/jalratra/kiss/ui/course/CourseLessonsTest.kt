/*
 * Covers the course tab, the semester grid, the lesson menu with its media downloads, and the
 * song, word card, reading and writing screens, plus the settings screen that clears downloaded
 * lessons. Most tests log a fresh account in through the server's endpoints, open a lesson menu
 * for a course, wait until its tiles get click listeners, and then open the screen a tile starts
 * from the intent it queued. playing() registers a media duration with ShadowMediaPlayer, so a
 * player given that path can prepare, report that length and reach its end. Holding the lock on
 * TestServer.api holds back the server's answers, which lets a test see states that would
 * otherwise pass too quickly. The @After step stops every download the open menus started.
 */
package com.jalratra.kiss.ui.course

import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cn.bingoogolapple.bgabanner.BGABanner
import com.iflytek.cloud.SpeechEvaluator
import com.jalratra.kiss.R
import com.jalratra.kiss.TestServer
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.model.CourseModel
import com.jalratra.kiss.model.LessonReadResp.ReadingModel
import com.jalratra.kiss.model.LessonSongResp
import com.jalratra.kiss.model.LessonWordResp
import com.jalratra.kiss.service.UserService
import com.jalratra.kiss.ui.WebActivity
import com.jalratra.kiss.ui.main.MainActivity
import com.jalratra.kiss.ui.mine.ChooseBabyActivity
import com.jalratra.kiss.ui.mine.SettingActivity
import com.jalratra.kiss.utilities.Contexts
import com.jalratra.kiss.visibleTexts
import com.jalratra.kiss.waitUntil
import com.jalratra.kiss.widget.GradienTextView
import com.jalratra.kiss.widget.QcMediaPlayer
import com.ttsea.jrxbus2.RxBus2
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.arialyy.aria.core.Aria
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CourseLessonsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * The server serves lesson files under this path; URLs in intents are compared against it.
     */
    private val media get() = TestServer.api.baseUrl() + "media/"

    @Before
    fun server() {
        TestServer.api
    }

    /** The lesson menus of a test stay open: stop their downloads, as leaving them would, so none ends in the next test. */
    @After
    fun stopDownloads() {
        // Aria keeps downloads running past the test, so they are all stopped here.
        Aria.download(this).stopAllTask()
    }

    /** Registers [mobile] by SMS code (a known one logs in), adds the child 小明 (none without [child]) and logs in. */
    private fun login(mobile: String, child: Boolean = true): String {
        UserService.getCode(mobile, 1).blockingFirst()
        // Type 1 matches the code requested just before; lastCode reads it back from the server.
        val code = TestServer.api.lastCode(mobile, 1).toInt()
        // For an unknown number the code login also registers it, with password 123456.
        val token = UserService.codeLogin(mobile, code, "123456").blockingFirst().data!!.token
        if (child) UserService.userComplete(token, 1, "小明", "2019-01-01", 1, "").blockingFirst()
        // Storing the token makes every screen opened afterwards use this account.
        UserManager.getInstance().token = token
        return token
    }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent?): T {
        // Checks the target first, so a wrong started screen fails here rather than during setup.
        assertEquals(cls.name, intent!!.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Taps [id] on [a] and opens the screen it starts. */
    private fun <T : Activity> tap(a: Activity, id: Int, cls: Class<T>): T {
        a.findViewById<View>(id).performClick()
        return open(cls, shadowOf(a).nextStartedActivity)
    }

    private fun lessonMenu(courseId: Int, type: Int = 1, grant: Boolean = true): LessonListActivity {
        // Storage permission is granted before the menu opens; with grant false the current state
        // stays as it is, so the menu asks for the permission.
        if (grant) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val intent = Intent(app, LessonListActivity::class.java).putExtra("courseId", courseId)
            .putExtra("courseName", "C$courseId").putExtra("level", 1).putExtra("type", type)
        return open(LessonListActivity::class.java, intent)
    }

    /**
     * A tile counts as ready once it has a click listener; while its media downloads it has none.
     */
    private fun live(a: Activity, id: Int) = a.findViewById<View>(id).hasOnClickListeners()

    /** Runs the main looper one task at a time until [cond] holds. */
    private fun stepUntil(cond: () -> Boolean) {
        // Each idle pass sleeps 5 ms and counts toward 2000 passes, about ten seconds, before
        // failing.
        var waits = 0
        while (!cond()) {
            // Running a single task when work is queued lets cond see states that last for only
            // one task, such as the progress bar.
            if (looper.isIdle) Thread.sleep(5).also { assertTrue("timed out", ++waits < 2000) } else looper.runOneTask()
        }
    }

    /** Answers the permission request [a] made. */
    private fun answer(a: Activity, granted: Boolean) {
        // The permission request the activity made last.
        val req = shadowOf(a).lastRequestedPermission
        // Granting in the application shadow before the callback lets permission checks made
        // inside the callback pass.
        if (granted) shadowOf(app).grantPermissions(*req.requestedPermissions)
        // One result entry, 0 for granted and -1 for denied, for the single permission each
        // request here asks for.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(1) { if (granted) 0 else -1 })
        looper.idle()
    }

    /** The row [pos] of the course list, bound as the list binds it. */
    private fun row(rv: RecyclerView, pos: Int): View {
        val adapter = rv.adapter!!
        // A new holder is created and bound for the position, so rows that are off screen can be
        // read too.
        return adapter.createViewHolder(rv, adapter.getItemViewType(pos)).also { adapter.bindViewHolder(it, pos) }.itemView
    }

    /**
     * Unlike visibleTexts, this checks only each view's own visibility and keeps blank texts, so
     * it works on rows that are not attached.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * MediaInfo holds the duration in ms and a preparation delay of 0; DataSource.toDataSource
     * makes the same key the player looks up for the path.
     */
    private fun playing(path: String, ms: Int) = ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), MediaInfo(ms, 0))

    @Test
    fun courseTabListsFourLevelsAndOpensOnlyUnlockedSemesters() {
        // This account has no child added here; the seeded data supplies one, with levels 1 and 2.
        login("13800138000", false)                  // the seeded account: its child 乐乐 has levels 1 and 2
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rv = main.findViewById<RecyclerView>(R.id.recycler)
        // The adapter is set once the course data arrives.
        waitUntil { rv.adapter != null }
        // The lock labels are filtered out, leaving four levels, with the child's name after the
        // first one.
        assertEquals(listOf("Level 1", "乐乐", "1st Semester", "2nd Semester") + (2..4).flatMap { listOf("Level $it", "1st Semester", "2nd Semester") },
            (0 until rv.adapter!!.itemCount).flatMap { texts(row(rv, it)) }.filter { it != "未解锁" })
        row(rv, 1).performClick()
        val part = shadowOf(main).nextStartedActivity
        assertEquals(CoursePartActivity::class.java.name, part.component!!.className)
        assertEquals(1, part.getIntExtra("level", 0))
        assertEquals("1st Semester", part.getStringExtra("title"))
        // The first semester of level 1 carries courses 101 and 102, and the second carries 103.
        assertEquals(listOf(101, 102), part.getParcelableArrayListExtra<CourseModel>("list")!!.map { it.id })
        assertEquals(listOf(103), row(rv, 2).also { it.performClick() }.let { shadowOf(main).nextStartedActivity }
            .getParcelableArrayListExtra<CourseModel>("list")!!.map { it.id })
        val locked = row(rv, 7)
        // A locked row shows its lock tip, starts nothing when tapped and toasts instead.
        assertEquals(View.VISIBLE, locked.findViewById<View>(R.id.lock_tip).visibility)
        locked.performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("该课程尚未解锁", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun courseTabWithoutAChildOpensChooseBaby() {
        login("15700000003", false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var started: Intent? = null
        // Keeps the first intent the main screen starts, which must be the child chooser.
        waitUntil { shadowOf(main).nextStartedActivity.also { started = it } != null }
        assertEquals(ChooseBabyActivity::class.java.name, started!!.component!!.className)
    }

    @Test
    fun coursePartShowsTheSemesterGridAndOpensLessons() {
        login("15700000004")
        val courses = arrayListOf(CourseModel(101, 11, "Hello", 1, 1), CourseModel(103, 13, "Review", 3, 3))
        val part = open(CoursePartActivity::class.java, Intent(app, CoursePartActivity::class.java)
            .putExtra("level", 2).putExtra("title", "1st Semester").putParcelableArrayListExtra("list", courses))
        val rv = part.findViewById<RecyclerView>(R.id.recycler)
        // The semester grid has two columns.
        assertEquals(2, (rv.layoutManager as GridLayoutManager).spanCount)
        // After the title, each course shows its number and then its name.
        assertEquals(listOf("1st Semester", "1", "Hello", "3", "Review"), visibleTexts(part.window.decorView))
        // The second tile opens the review course; the menu gets level 2 from the grid and type 3
        // from the course.
        rv.getChildAt(1).performClick()
        val menu = open(LessonListActivity::class.java, shadowOf(part).nextStartedActivity)
        assertEquals(2, menu.level)
        assertEquals(3, menu.intent.getIntExtra("type", 0))
        // The back_to_course_level event finishes the semester grid as well.
        RxBus2.getInstance().post("back_to_course_level")
        looper.idle()
        assertTrue(part.isFinishing)
    }

    @Test
    fun lessonMenuDownloadsMediaWithProgressAndOpensEveryLesson() {
        login("15700000005")
        // the stand-in answers nothing while its lock is held: no download can end during the start
        val menu = synchronized(TestServer.api) { lessonMenu(101) }
        val progress = menu.findViewById<View>(R.id.song_chant_progress)
        // stepUntil, because the progress bar may show only briefly.
        stepUntil { progress.visibility == View.VISIBLE }
        // The song tile stays without a listener while its files download.
        assertFalse(live(menu, R.id.song_chant))
        val tiles = listOf(R.id.song_chant, R.id.words, R.id.words2, R.id.speaking, R.id.reading, R.id.writing)
        waitUntil { tiles.all { live(menu, it) } }
        assertEquals(View.GONE, progress.visibility)
        // Downloads for a lesson land in download_lesson/Lesson_<id> under the external cache.
        val dir = File(menu.externalCacheDir, "download_lesson/Lesson_101")
        assertTrue(listOf("songs/song.mp3", "songs/song.png", "reading/read.mp3", "writing/write_b.png").all { File(dir, it).isFile })
        // Taps each tile and records the simple name of the screen it starts.
        val opened = tiles.map {
            menu.findViewById<View>(it).performClick()
            shadowOf(menu).nextStartedActivity.component!!.shortClassName.substringAfterLast('.')
        }
        assertEquals(listOf("CourseSongActivity", "CourseWord2SpeakingActivity", "CourseWord2SpeakingActivity",
            "CourseWord2SpeakingActivity", "CourseReadingActivity", "CourseWritingActivity"), opened)
        // The reading game tile gets its listener separately, so it is waited for on its own.
        waitUntil { live(menu, R.id.reading_game) }
        menu.findViewById<View>(R.id.reading_game).performClick()
        val game = shadowOf(menu).nextStartedActivity
        // The game page opens in landscape without the course buttons.
        assertEquals(media + "game.html", game.getStringExtra("url"))
        assertTrue(game.getBooleanExtra("isLandScape", false))
        assertFalse(game.getBooleanExtra("needShowButton", true))
        // a second visit finds the files and opens the song at once, with no download
        val again = synchronized(TestServer.api) { lessonMenu(101) }
        // The assertion runs after every task, so the progress bar must never show, even briefly,
        // when the files already exist.
        stepUntil { assertNotEquals(View.VISIBLE, again.findViewById<View>(R.id.song_chant_progress).visibility); live(again, R.id.song_chant) }
    }

    @Test
    fun settingsShowTheDownloadedLessonsSizeAndClearThem() {
        login("15700000013")
        val menu = lessonMenu(101)
        // The three tiles are waited for so that the downloaded files exist before the settings
        // read their size.
        waitUntil { listOf(R.id.song_chant, R.id.reading, R.id.writing).all { live(menu, it) } }
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val size = settings.findViewById<TextView>(R.id.cache_size)
        // The size is shown in megabytes with three decimals.
        assertEquals("0.004M", size.text.toString())
        settings.findViewById<View>(R.id.cache_clear_layout).performClick()
        // Clearing resets the label to 0.000M and deletes the whole download folder.
        assertEquals("0.000M", size.text.toString())
        assertFalse(File(menu.externalCacheDir, "download_lesson").exists())
    }

    @Test
    fun lessonMenuFollowsFlagsRelatedCoursesPermissionAndBackEvents() {
        login("15700000006")
        val colors = lessonMenu(102)
        waitUntil { live(colors, R.id.words_game) && live(colors, R.id.words) }
        val shown = listOf(R.id.song_chant, R.id.words, R.id.words2, R.id.speaking, R.id.reading, R.id.writing, R.id.phonics)
            .map { colors.findViewById<View>(it).visibility == View.VISIBLE }
        // Course 102 shows only the song, words and reading tiles.
        assertEquals(listOf(true, true, false, false, true, false, false), shown)
        // The word game opens in landscape with the course buttons shown, at a URL that ends in
        // ?v=2.
        val web = tap(colors, R.id.words_game, WebActivity::class.java)
        assertEquals(media + "game.html?v=2", web.intent.getStringExtra("url"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, web.requestedOrientation)
        assertEquals(View.VISIBLE, web.findViewById<View>(R.id.back_list).visibility)

        // Review course 103, type 3: its words tile carries the words of the related course 101.
        val review = lessonMenu(103, 3)
        waitUntil { live(review, R.id.words) }
        review.findViewById<View>(R.id.words).performClick()
        val cards = shadowOf(review).nextStartedActivity
        assertEquals(listOf(101, 101), cards.getParcelableArrayListExtra<LessonWordResp>("model")!!.map { it.course_id })
        assertEquals(LessonType.WORD, cards.getSerializableExtra("type"))
        // a review course with no related course for a tile opens its own words there
        val quiz = lessonMenu(402, 3)
        val wordTiles = listOf(R.id.words, R.id.words2, R.id.speaking)
        waitUntil { wordTiles.all { live(quiz, it) } }
        // Course 402 has no related course, so each of the three word tiles carries its own words.
        assertEquals(List(3) { listOf(402) }, wordTiles.map { quiz.findViewById<View>(it).performClick()
            shadowOf(quiz).nextStartedActivity.getParcelableArrayListExtra<LessonWordResp>("model")!!.map { w -> w.course_id } })
        // One back_to_course_level event finishes both menus still open.
        RxBus2.getInstance().post("back_to_course_level")
        looper.idle()
        assertTrue(colors.isFinishing && review.isFinishing)

        // With storage denied, the menu asks for it; refusing shows the settings prompt and leaves
        // every tile without a listener.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE)
        val refused = lessonMenu(101, grant = false)
        waitUntil { shadowOf(refused).lastRequestedPermission != null }
        answer(refused, false)
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).contains("去设置"))
        assertFalse(live(refused, R.id.song_chant) || live(refused, R.id.words))
        // The back_to_course_list event also finishes a menu.
        RxBus2.getInstance().post("back_to_course_list")
        looper.idle()
        assertTrue(refused.isFinishing)
    }

    @Test
    fun songPlaysAudioOverItsPictureWithControlsThatHide() {
        login("15700000007")
        val menu = lessonMenu(101)
        waitUntil { live(menu, R.id.song_chant) }
        menu.findViewById<View>(R.id.song_chant).performClick()
        val intent = shadowOf(menu).nextStartedActivity
        // 65400 ms shows as 01:05 in the time label.
        playing(intent.getParcelableExtra<LessonSongResp>("model")!!.url, 65400)
        val song = open(CourseSongActivity::class.java, intent)
        looper.idle()
        val controls = song.findViewById<View>(R.id.player_control_layout)
        val time = song.findViewById<TextView>(R.id.player_time)
        val play = song.findViewById<View>(R.id.player_play_btn)
        val image = song.findViewById<View>(R.id.image)
        assertEquals(View.VISIBLE to View.GONE, image.visibility to song.findViewById<View>(R.id.video_view).visibility)
        // Playback starts on its own, and a selected play button means playing.
        assertTrue(play.isSelected)
        assertEquals("00:00/01:05", time.text.toString())
        // After three idle seconds the controls hide; tapping the picture shows them again.
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(View.INVISIBLE, controls.visibility)
        image.performClick()
        assertEquals(View.VISIBLE, controls.visibility)
        play.performClick()
        assertFalse(play.isSelected)
        val bar = song.findViewById<SeekBar>(R.id.player_progress)
        // Calls the listener around the progress change, as a drag would, to seek to 30000 ms.
        shadowOf(bar).onSeekBarChangeListener.onStartTrackingTouch(bar)
        bar.progress = 30000
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        play.performClick()
        looper.idleFor(Duration.ofSeconds(1))
        // One second after resuming from 30 s the label reads 00:31.
        waitUntil { time.text.toString() == "00:31/01:05" }
        // at the end, after that pause and play, the bar and time reset and no older timer writes them again
        looper.idleFor(Duration.ofSeconds(35))
        Thread.sleep(200)
        looper.idle()
        assertEquals(0 to "00:00/01:05", bar.progress to time.text.toString())

        // A path ending in .mp4 plays in the video view and hides the picture.
        val video = LessonSongResp(102, 102, File(app.cacheDir, "song.mp4").path, "", 2)
        playing(video.url, 2000)
        val clip = open(CourseSongActivity::class.java, Intent(app, CourseSongActivity::class.java).putExtra("model", video))
        assertEquals(View.VISIBLE to View.GONE, clip.findViewById<View>(R.id.video_view).visibility to clip.findViewById<View>(R.id.image).visibility)
    }

    @Test
    fun wordCardsPageWithAudioAndLoadRelatedCourses() {
        login("15700000008")
        // Registered before the menu opens, so the first card can prepare word.mp3.
        playing(media + "word.mp3", 800)
        val menu = lessonMenu(103, 3)
        waitUntil { live(menu, R.id.words) }
        val cards = tap(menu, R.id.words, CourseWord2SpeakingActivity::class.java)
        val pager = cards.findViewById<ViewPager>(R.id.banner_content)
        val (left, right) = listOf(R.id.arrow_left, R.id.arrow_right).map { cards.findViewById<View>(it) }
        assertEquals(2, pager.adapter!!.count)
        // The first card plays its word on the shared QcMediaPlayer.
        assertEquals(DataSource.toDataSource(media + "word.mp3"), shadowOf(QcMediaPlayer.getInstance(null)).dataSource)
        // The left arrow hides on the first card and the right arrow on the last; the double taps
        // check that neither goes past the end.
        assertEquals(View.GONE to View.VISIBLE, left.visibility to right.visibility)
        right.performClick(); right.performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(View.VISIBLE to View.GONE, left.visibility to right.visibility)
        left.performClick(); left.performClick()
        assertEquals(0, pager.currentItem)

        cards.findViewById<View>(R.id.choseCourseBtn).performClick()
        val dialog = cards.findViewById<View>(R.id.courseDialog)
        assertEquals(View.VISIBLE, dialog.visibility)
        looper.idle()
        val groups = cards.findViewById<RecyclerView>(R.id.dialog_recycler)
        // Each group lists its course name and then its words.
        assertEquals(listOf("Hello", "apple", "ball", "Colors", "red", "blue"), visibleTexts(groups))
        // Tapping the second word of the second group switches the base course to 102, closes the
        // chooser and turns the pager to that word.
        groups.getChildAt(1).findViewById<RecyclerView>(R.id.recycler).getChildAt(1).performClick()
        waitUntil { cards.baseCourseId == 102 }
        assertEquals(View.GONE, dialog.visibility)
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun readingListensThenScoresATakeUploadsItAndShares() {
        // A fixed 64-byte pattern, later compared byte for byte with the uploaded file.
        val wav = ByteArray(64) { (it * 7).toByte() }
        login("15700000009")
        val menu = lessonMenu(101)
        waitUntil { live(menu, R.id.reading) }
        menu.findViewById<View>(R.id.reading).performClick()
        val intent = shadowOf(menu).nextStartedActivity
        playing(intent.getParcelableArrayListExtra<ReadingModel>("list")!![0].url, 4000)
        val reading = open(CourseReadingActivity::class.java, intent)
        looper.idle()
        fun v(id: Int) = reading.findViewById<View>(id)
        // Reads the private highlight progress of both lines by reflection; each starts at 1f.
        val highlight = GradienTextView::class.java.getDeclaredField("mCurrentProgress").apply { isAccessible = true }
        assertEquals(listOf("1/3", "Hello!", "How are you?"), visibleTexts(reading.window.decorView))
        assertEquals(listOf(1f, 1f), listOf(R.id.text, R.id.text2).map { highlight.get(v(it)) })
        // Translate swaps both lines for their Chinese text.
        v(R.id.translate).performClick()
        assertEquals(listOf("1/3", "你好！", "你好吗？"), visibleTexts(reading.window.decorView))

        v(R.id.speaking).performClick()
        // The next recording returns these bytes and a score of 4.6.
        SpeechEvaluator.setNextTake(wav, 4.6f)
        v(R.id.micphone).performClick()
        looper.idle()
        // the server is held: the page turns before the take is filed, still under the sentence read (10101)
        synchronized(TestServer.api) {
            answer(reading, true)
            // The headphone button shows once the take is scored; 4.6 earns three stars.
            waitUntil { v(R.id.headphone).visibility == View.VISIBLE }
            assertEquals(3, stars(reading))
            v(R.id.arrow_right).performClick()
        }
        waitUntil { TestServer.api.records("15700000009").isNotEmpty() }
        val record = TestServer.api.records("15700000009").single().split(" ")
        // Compares the first four fields and the sixth, leaving the fifth to be checked as a URL.
        assertEquals(listOf("9", "101", "0", "92", "10101"), record.take(4) + record[5])
        // The fifth field is the URL of the uploaded file, whose bytes must equal the recorded
        // ones.
        assertTrue(URL(record[4]).readBytes().contentEquals(wav))

        // the last sentence can be read, and its page starts with no star
        assertEquals(listOf("2/3", "I am fine.") to 0, visibleTexts(reading.window.decorView).take(2) to stars(reading))
        assertEquals(View.VISIBLE, v(R.id.micphone).visibility)
        v(R.id.arrow_right).performClick()
        // Past the last sentence, listen and speaking hide and the closing panel shows.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), listOf(R.id.listen, R.id.speaking, R.id.last_item_layout).map { v(it).visibility })
        v(R.id.share).performClick()
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val board = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("分享", "微信好友", "朋友圈"), visibleTexts(board.window!!.decorView))
        // The first item shares to WeChat friends, using the child's name in the title.
        board.listView.performItemClick(null, 0, 0)
        val shared = ShareAction.lastShare
        assertEquals(SHARE_MEDIA.WEIXIN to "小明的配音", shared.platform to shared.media.title)
        assertTrue(shared.media.url, shared.media.url.contains("course_id=101&child_id="))
        // Again goes back to the first page.
        v(R.id.again).performClick()
        assertEquals(0, reading.findViewById<ViewPager>(R.id.viewpager).currentItem)
    }

    /** A highlighted line draws at the size it measures with, and keeps to the width its parent allows. */
    @Test
    @Config(qualifiers = "xhdpi")
    fun highlightedLineDrawsAtItsSizeWithinItsParent() {
        val line = GradienTextView(app).apply { textSize = 18f; text = "Hi" }
        val paint = GradienTextView::class.java.getDeclaredField("mOriginalPaint").apply { isAccessible = true }.get(line) as Paint
        // The paint that draws the line uses the view's own text size.
        assertEquals(line.textSize, paint.textSize)
        line.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        // Under an AT_MOST spec of 100 the measured width is exactly 100, the limit the parent
        // allows.
        assertEquals(100, line.measuredWidth)
    }

    private fun stars(a: Activity): Int {
        val row = a.findViewById<ViewGroup>(R.id.star)
        // Counts the first three children of the star row whose drawable was made from
        // btn_star_big_on.
        return (0..2).count { shadowOf((row.getChildAt(it) as ImageView).drawable).createdFromResId == android.R.drawable.btn_star_big_on }
    }

    /** Touches [v] at each x of [xs] in turn, 10 ms apart: down at the first, up at the last. */
    private fun touch(v: View, vararg xs: Float) {
        // Every event shares the down time t and moves on 10 ms per step; y stays at 10.
        val t = SystemClock.uptimeMillis()
        xs.forEachIndexed { i, x ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == xs.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, action, x, 10f, 0))
        }
    }

    @Test
    fun readingScoresFollowTheBandsAndOnlyAStarUnlocksSharing() {
        // At xhdpi a size scaled twice would differ from Contexts.dip, which the check below
        // relies on.
        RuntimeEnvironment.setQualifiers("+xhdpi")
        login("15700000010")
        // A small real file, so the player has an actual source for this path.
        val clip = File(app.cacheDir, "read.mp3").apply { writeText("clip") }.path
        playing(clip, 2000)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val list = arrayListOf(ReadingModel(1, 101, "一", "One", 2, clip, clip), ReadingModel(2, 101, "二", "Two", 2, clip, clip))
        val reading = Robolectric.buildActivity(CourseReadingActivity::class.java, Intent(app, CourseReadingActivity::class.java)
            .putParcelableArrayListExtra("list", list)).setup().get()
        // a one-part sentence is 21sp high, scaled once, at any density
        assertEquals(Contexts.dip(reading, 21f).toFloat(), reading.findViewById<TextView>(R.id.text).textSize)
        reading.findViewById<View>(R.id.speaking).performClick()
        var uploads = 0
        // From the results: 3.1 and 3.0 earn no star and play the retry clip, 3.2 and 3.8 one
        // star, 4.4 two and 4.5 three.
        val got = listOf(3.1f, 3.2f, 3.8f, 4.4f, 4.5f, 3.0f).map { score ->
            DataSource.setFileDescriptorTransform { _, _ -> "try_again $score" }
            playing("try_again $score", 1000)
            SpeechEvaluator.setNextTake(ByteArray(8), score)
            reading.findViewById<View>(R.id.micphone).performClick()
            looper.idle()
            // a starred take uploads ise.wav: let it go out before the next take writes that file
            if (score >= 3.2f) uploads++
            waitUntil { TestServer.api.records("15700000010").size == uploads }
            val retry = shadowOf(QcMediaPlayer.getInstance(null)).dataSource == DataSource.toDataSource("try_again $score")
            if (score == 3.1f) {
                // Sharing before any starred take is refused with a toast.
                reading.findViewById<View>(R.id.share).performClick()
                assertEquals("需要完成了跟读才能分享", ShadowToast.getTextOfLatestToast())
            }
            "$retry/${stars(reading)}"
        }
        assertEquals(listOf("true/0", "false/1", "false/1", "false/2", "false/3", "true/0"), got)
        // After the starred takes the screen marks its record as reported.
        assertTrue(reading.isReportRecord)
        // while a take records, neither the arrow nor a swipe turns the page
        val pager = reading.findViewById<ViewPager>(R.id.viewpager)
        SpeechEvaluator.setNextTake(ByteArray(8), 3.0f)
        reading.findViewById<View>(R.id.micphone).performClick()
        // Down and up at the same point, a tap on the right arrow.
        touch(reading.findViewById(R.id.arrow_right), 1f, 1f)
        // A drag from the right edge to the left, which would turn the page if it were not held.
        touch(pager, pager.width - 10f, pager.width * 0.6f, pager.width * 0.3f, 10f)
        looper.idle()
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun writingShowsItsPicturesSwipedByHand() {
        login("15700000011")
        val menu = lessonMenu(101)
        waitUntil { live(menu, R.id.writing) }
        val writing = tap(menu, R.id.writing, CourseWritingActivity::class.java)
        // The banner's first child is its ViewPager.
        val pager = writing.findViewById<BGABanner>(R.id.banner_content).getChildAt(0) as ViewPager
        assertEquals(2, pager.adapter!!.count)
        // Ten idle seconds must not turn the page, so the pictures change only when swiped.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(0, pager.currentItem)
    }
}
