/*
 * Plays one lesson's media from a URL passed in the launch intent, either as audio over a still
 * picture (mode 1) or as video on a SurfaceView, with a play button, a seek bar and an
 * elapsed/total time label. onCreate picks the layout, wires the views, and then initMediaPlayer
 * loads the source. play() starts playback and a 50 ms timer that copies the player position into
 * the seek bar, and the seek bar's change callback redraws the time label. Tapping the picture or
 * the video toggles the control bar, and HideControl hides it again 3 seconds after it is shown.
 * The single MediaPlayer and the timer are shared by these paths and are torn down in onDestroy.
 */
package com.jalratra.kiss.ui.course

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.jalratra.kiss.R
import com.jalratra.kiss.model.LessonSongResp
import com.jalratra.kiss.ui.BaseActivity
import com.jalratra.kiss.utilities.Contexts
import com.ttsea.jrxbus2.RxBus2
import java.util.Timer
import java.util.TimerTask

class CourseSongActivity : BaseActivity() {
    companion object {
        private const val MSG_HIDE = 1
        /**
         * The "model" key here is what onCreate reads back with getParcelableExtra, so both sides
         * must use the same string.
         */
        fun start(context: Context, level: Int, model: LessonSongResp) {
            val intent =
                Intent(context, CourseSongActivity::class.java).putExtra("level", level)
                    .putExtra("model", model)
            context.startActivity(intent)
        }
    }

    private lateinit var back: ImageView
    private lateinit var backList: ImageView
    private lateinit var backLevel: ImageView
    private lateinit var image: ImageView
    private lateinit var videoView: SurfaceView
    private lateinit var playerPlayBtn: ImageView
    private lateinit var playerProgress: SeekBar
    private lateinit var playerTime: TextView
    private lateinit var playerControlLayout: LinearLayout
    private var model: LessonSongResp? = null
    /**
     * One player for the whole activity lifetime; it is created with the activity and released
     * only in onDestroy.
     */
    private val mediaPlayer = MediaPlayer()
    /**
     * Null until the first play(); each play() replaces it with a new Timer.
     */
    private var timer: Timer? = null
    private val hideControl = HideControl()
    /**
     * True while a finger is on the seek bar; the timer reads it so it does not move the thumb
     * during a drag.
     */
    private var isSeekbarChanging = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to be called before setContentView, because Android rejects it
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // isAlmost() from the base class chooses between two layouts; both must contain every id
        // looked up below.
        if (isAlmost()) {
            setContentView(R.layout.activity_song_almost)
        } else {
            setContentView(R.layout.activity_song)
        }
        // A missing extra leaves model null, so the mode check below is false and the URL becomes
        // an empty string.
        model = intent.getParcelableExtra("model")
        baseType = 1
        baseCourseId = model?.course_id ?: 0

        back = findViewById(R.id.back)
        backList = findViewById(R.id.back_list)
        backLevel = findViewById(R.id.back_level)
        image = findViewById(R.id.image)
        videoView = findViewById(R.id.video_view)
        playerPlayBtn = findViewById(R.id.player_play_btn)
        playerProgress = findViewById(R.id.player_progress)
        playerTime = findViewById(R.id.player_time)
        playerControlLayout = findViewById(R.id.player_control_layout)
        back.setOnClickListener { finish() }
        // Posts an event string on RxBus2 before finishing, so that its subscribers can react.
        backList.setOnClickListener {
            RxBus2.getInstance().post("back_to_course_list")
            finish()
        }
        backLevel.setOnClickListener {
            RxBus2.getInstance().post("back_to_course_level")
            finish()
        }
        // Mode 1 is audio with a picture: taps on the picture toggle the controls and the
        // SurfaceView stays hidden. Any other mode, null included, uses the SurfaceView as the
        // video surface.
        if (model?.mode == 1) {
            image.setOnClickListener {
                // Hiding cancels the pending auto-hide, and showing starts a fresh 3 second one.
                if (playerControlLayout.visibility == View.VISIBLE) {
                    hideControl.endHideTimer()
                    playerControlLayout.visibility = View.INVISIBLE
                } else {
                    playerControlLayout.visibility = View.VISIBLE
                    hideControl.startHideTimer()
                }
            }
            image.visibility = View.VISIBLE
            Glide.with(this).load(model?.pic).into(image)
        } else {
            videoView.setOnClickListener {
                if (playerControlLayout.visibility == View.VISIBLE) {
                    hideControl.endHideTimer()
                    playerControlLayout.visibility = View.INVISIBLE
                } else {
                    playerControlLayout.visibility = View.VISIBLE
                    hideControl.startHideTimer()
                }
            }
            videoView.holder.setKeepScreenOn(true)
            videoView.visibility = View.VISIBLE
        }

        playerPlayBtn.setOnClickListener {
            // Pausing leaves the timer running, and its ticks skip the write because isPlaying is
            // false.
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
                playerPlayBtn.isSelected = false
            } else {
                play()
            }
        }
        playerProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Fires both for drags and for the timer's writes, so the label also follows normal
            // playback.
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                refreshTime()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isSeekbarChanging = true
            }

            // Progress is already in milliseconds, because play() sets max to the duration in
            // milliseconds, so it goes straight to seekTo.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isSeekbarChanging = false
                mediaPlayer.seekTo(seekBar.progress)
                refreshTime()
            }
        })
        initMediaPlayer()
    }

    private fun refreshTime() {
        // Whole seconds, truncated: 65400 ms becomes 65, which shows as 01:05.
        val time = mediaPlayer.currentPosition / 1000
        val max = mediaPlayer.duration / 1000
        playerTime.text = "${calculateTime(time)}/${calculateTime(max)}"
    }

    private fun play() {
        playerPlayBtn.isSelected = true
        mediaPlayer.start()
        // The seek bar uses milliseconds as its unit, so a 3 minute track gives a max of 180000.
        playerProgress.max = mediaPlayer.duration
        // The running timer is cancelled first, so only one writes the position.
        timer?.cancel()
        timer = Timer()
        // Ticks every 50 ms on the timer's own thread and posts the work to the UI thread, because
        // views may only be touched there.
        timer?.schedule(object : TimerTask() {
            override fun run() = runOnUiThread {
                // Skipped while the user drags, so the ticks do not pull the thumb away from the
                // finger, and once playback stopped, so a tick already running when the timer is
                // cancelled does not undo the completion's reset.
                if (!isSeekbarChanging) {
                    try {
                        if (mediaPlayer.isPlaying) playerProgress.progress = mediaPlayer.currentPosition
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }, 0, 50)
        playerControlLayout.visibility = View.VISIBLE
        hideControl.startHideTimer()
    }

    private fun initMediaPlayer() {
        try {
            // A null model or URL gives an empty data source; any exception from setDataSource or
            // prepare lands in the catch and shows a toast.
            val url = model?.url ?: ""
            mediaPlayer.setDataSource(url)
            // prepare() blocks the calling UI thread until the source is ready, including network
            // loading for a remote URL.
            mediaPlayer.prepare()
            mediaPlayer.setOnPreparedListener {
                if (model?.mode != 1) {
                    // The video surface is attached only for non-picture modes, so audio-only mode
                    // never connects a display.
                    mediaPlayer.setDisplay(videoView.holder)
                }
                play()
            }
            // On completion the timer stops, and the button, bar and label return to the start,
            // while the total is still taken from duration.
            mediaPlayer.setOnCompletionListener {
                timer?.cancel()
                playerPlayBtn.isSelected = false
                playerProgress.progress = 0
                val max = mediaPlayer.duration / 1000
                playerTime.text = "${calculateTime(0)}/${calculateTime(max)}"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Contexts.showLongToast(this, "播放失败")
        }
    }

    // Formats a number of seconds as mm:ss
    private fun calculateTime(time: Int): String {
        // For 125 seconds, min is 2 and sec is 5, giving 02:05; 600 seconds gives 10:00.
        if (time >= 60) {
            val min = time / 60
            val sec = time % 60
            return if (min in 0..9) {
                if (sec in 0..9) {
                    "0$min:0$sec"
                } else {
                    "0$min:$sec"
                }
            } else {
                if (sec in 0..9) {
                    "$min:0$sec"
                } else {
                    "$min:$sec"
                }
            }
        } else if (time < 60) {
            // Under a minute the minutes part is fixed at 00, so 7 gives 00:07. A duration of -1
            // ms becomes 0 after the division by 1000 and shows as 00:00.
            return if (time in 0..9) {
                "00:0$time"
            } else {
                "00:$time"
            }
        }
        return ""
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is cancelled before release; a tick already posted finds the player released and writes nothing.
        timer?.cancel()
        // stop() and then release() free the player's native resources; the field remains, but the
        // player must not be used again.
        mediaPlayer.stop()
        mediaPlayer.release()
    }

    /**
     * A Runnable posted with a 3000 ms delay sends MSG_HIDE to a Handler, whose handleMessage
     * makes the control bar invisible. Each start or reset removes the pending Runnable first, so
     * at most one hide is pending.
     */
    inner class HideControl {
        private val mHideHandler = HideHandler()

        @SuppressLint("HandlerLeak")
        inner class HideHandler : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    MSG_HIDE -> playerControlLayout.visibility = View.INVISIBLE
                }
            }
        }

        private val hideRunnable = Runnable {
            mHideHandler.obtainMessage(MSG_HIDE).sendToTarget()
        }

        fun startHideTimer() {
            // Removing first restarts the 3 second window on each call instead of stacking hides.
            mHideHandler.removeCallbacks(hideRunnable)
            if (playerControlLayout.visibility == View.INVISIBLE) {
                playerControlLayout.visibility = View.VISIBLE
            }
            mHideHandler.postDelayed(hideRunnable, 3000)
        }

        fun endHideTimer() {
            // Cancels only the pending hide and leaves visibility to the caller.
            mHideHandler.removeCallbacks(hideRunnable)
        }

        fun resetHideTimer() {
            // Restarts the 3 second countdown without changing visibility.
            mHideHandler.removeCallbacks(hideRunnable)
            mHideHandler.postDelayed(hideRunnable, 3000)
        }
    }
}
