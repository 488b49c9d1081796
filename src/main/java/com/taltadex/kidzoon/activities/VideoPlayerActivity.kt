/*
 * Plays one video from a URL passed in the launch intent, using an ExoPlayer that exists only
 * between onStart and onStop. onCreate reads the URL and starts a GIF spinner. onStart builds the
 * player, prepares a progressive source, seeks to the saved position and starts playback, and
 * onStop saves the position and releases the player. Player callbacks show the spinner while
 * loading or buffering and hide it when playback is ready or has ended. The close button finishes
 * the screen.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.MyApplication
import kotlinx.android.synthetic.main.activity_video_player.*

class VideoPlayerActivity : LocalizeActivity(), Player.EventListener, View.OnClickListener {

    // Saved by releasePlayer and used by initializePlayer, so coming back after onStop resumes
    // where playback stopped; it starts at 0.
    private var playbackPosition: Long = 0

    private lateinit var simpleExoplayer: SimpleExoPlayer
    private var mp4Url = "https://html5demos.com/assets/dizzy.mp4"
    private val urlList = listOf(
        "https://html5demos.com/assets/dizzy.mp4" to "default"
    )

    // Built on first use and kept for the life of the activity, so each player created in onStart
    // reuses it.
    private val dataSourceFactory: DataSource.Factory by lazy {
        DefaultDataSourceFactory(this, "exoplayer-sample")
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        // Replaces the default URL. open always puts this extra, and a launch without it throws
        // here.
        mp4Url = intent.getStringExtra("videoId")!!

        // Loads the spinner as an animated GIF into progress_bar; the player callbacks only change
        // its visibility.
        Glide.with(MyApplication.appContext).asGif().load(R.drawable.rainbow_ring).into(progress_bar)
        setListener()
    }

    private fun setListener() {
        ivClose.setOnClickListener(this)
    }

    private fun initializePlayer() {
        simpleExoplayer = SimpleExoPlayer.Builder(this)
            .build()
        val urlPairs = urlList.random()

        // The type passed here is "default", so buildMediaSource takes the progressive branch.
        preparePlayer(mp4Url, "default")

        exoplayerView.player = simpleExoplayer
        // Seeking before playWhenReady restores the position saved by the last onStop, or 0 on the
        // first start.
        simpleExoplayer.seekTo(playbackPosition)
        simpleExoplayer.playWhenReady = true
        simpleExoplayer.addListener(this)
    }


    override fun onStart() {
        super.onStart()
        initializePlayer()
    }

    override fun onStop() {
        super.onStop()
        releasePlayer()
    }


    private fun buildMediaSource(uri: Uri, type: String): MediaSource {
        // Only the exact string "dash" gives a DASH source; any other value, "default" included,
        // gives a progressive one.
        return if (type == "dash") {
            DashMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri)
        } else {
            ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri)
        }
    }

    private fun preparePlayer(videoUrl: String, type: String) {
        val uri = Uri.parse(videoUrl)
        val mediaSource = buildMediaSource(uri, type)
        simpleExoplayer.prepare(mediaSource)
    }

    private fun releasePlayer() {
        // The position is read before release, so the next onStart can seek back to it.
        playbackPosition = simpleExoplayer.currentPosition
        simpleExoplayer.release()
    }


    companion object {
        fun open(currActivity: Activity, url: String) {
            val intent = Intent(currActivity, VideoPlayerActivity::class.java)
            // This key must match the one onCreate reads.
            intent.putExtra("videoId", url)
            currActivity.startActivity(intent)
        }
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        super.onTimelineChanged(timeline, reason)
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        AppUtils.printLog("PLAYER_LOG", isLoading.toString())
        // The spinner is shown when loading starts. A false value does not hide it; the ready
        // and ended states do, and buffering shows it again.
        if (isLoading) {
            progress_bar.visibility = View.VISIBLE
        }
    }

    // STATE_IDLE changes nothing, so the spinner keeps whatever visibility it had.
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            Player.STATE_IDLE -> {
                AppUtils.printLog("PLAYER_LOG", "STATE_IDLE")
            }
            Player.STATE_BUFFERING -> {
                AppUtils.printLog("PLAYER_LOG", "STATE_BUFFERING")
                progress_bar.visibility = View.VISIBLE
            }
            Player.STATE_READY -> {
                AppUtils.printLog("PLAYER_LOG", "STATE_READY")
                progress_bar.visibility = View.GONE
            }
            Player.STATE_ENDED -> {
                AppUtils.printLog("PLAYER_LOG", "STATE_ENDED")
                progress_bar.visibility = View.GONE
            }


        }


    }

    override fun onClick(v: View?) {
        v.let {
            when (v?.id) {
                R.id.ivClose -> {
                    finish()
                }
            }
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    override fun onSeekProcessed() {
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
    }
}
