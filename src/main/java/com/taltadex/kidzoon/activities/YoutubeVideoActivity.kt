package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.DefaultPlayerUiController
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.PlayerUiController
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.utils.FullScreenHelper
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import kotlinx.android.synthetic.main.activity_youtube_video.*

class YoutubeVideoActivity : LocalizeActivity() , View.OnClickListener{
    // Assigned only in onReady, so it stays null until the player reports ready; the skip action
    // checks it before seeking.
    private var player: YouTubePlayer? = null
    private val fullScreenHelper = FullScreenHelper(this)
    // Holds the last playback position in seconds from onCurrentSecond; the skip action adds ten
    // to it, so a position of 42.5 seeks to 52.5.
    private  var sec: Float = 0.0f
    // The player's own controls: YouTube player 11 makes them apart from the view, once the player is ready.
    private var playerUiController: PlayerUiController? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube_video)
        setListener()
        // Adding the view as a lifecycle observer lets the player view follow this activity's
        // lifecycle events.
        lifecycle.addObserver(youtube_player)
        var ytListener=  object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer)
            {
                // Reads the id that open stores under "videoId"; if that extra is missing, the !!
                // below throws.
                val videoId = intent.getStringExtra("videoId")
                player = youTubePlayer
                // Built here because the player only exists once onReady fires, so the custom
                // actions are also installed from here rather than from onCreate.
                val uiController = DefaultPlayerUiController(youtube_player, youTubePlayer)
                youtube_player.setCustomPlayerUi(uiController.rootView)
                playerUiController = uiController
                // Starts playback at zero seconds.
                player!!.loadVideo(videoId!!, 0f)
                addFullScreenListenerToPlayer()
            }

            override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
                super.onCurrentSecond(youTubePlayer, second)
                sec = second




            }


        }
       youtube_player.addYouTubePlayerListener(ytListener)

    }




private fun setListener() {
    ivClose.setOnClickListener(this)
}


    private fun addFullScreenListenerToPlayer()
    {
        // Must run after playerUiController is set in onReady, because addCustomActionsToPlayer
        // dereferences it with !!.
        addCustomActionsToPlayer()
        youtube_player.addFullScreenListener(object : YouTubePlayerFullScreenListener {
            override fun onYouTubePlayerEnterFullScreen() {
                // Locks landscape when entering full screen and portrait when leaving, alongside
                // FullScreenHelper's own changes.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                fullScreenHelper.enterFullScreen()
            }

            override fun onYouTubePlayerExitFullScreen() {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                fullScreenHelper.exitFullScreen()

            }
        })
    }
    private fun addCustomActionsToPlayer() {
        val actionIcon1 = ContextCompat.getDrawable(this, R.drawable.ic_fast_forward_media_control_button)
        val actionIcon2 = ContextCompat.getDrawable(this, R.drawable.ic_fast_forward_media_control_button)

        assert(actionIcon1 != null)
        assert(actionIcon2 != null)

        playerUiController!!.setCustomAction1(actionIcon1!!, View.OnClickListener {

        })
        // Skips ten seconds ahead of the current position
        playerUiController!!.setCustomAction2(actionIcon2!!, View.OnClickListener {

            // Nothing happens until the player exists and a nonzero position has been reported, so
            // a tap before the first update does nothing.
            if (player != null){
             if (sec != 0.0f){
                 player!!.seekTo(sec+10)
             }

            }

        })
    }
    private fun removeCustomActionsFromPlayer() {
        playerUiController!!.showCustomAction1(false)
        playerUiController!!.showCustomAction2(false)
    }

    override fun onClick(view: View?) {
        // Only the close icon is handled; a null view or any other id falls through the when with
        // no action.
        when (view?.id) {
           R.id.ivClose->onBackPressed()
        }


    }

    override fun onBackPressed() {
        // Ends the activity directly instead of using the default back handling.
        finish()
    }
    companion object {
        /**
         * Despite the parameter name, the string is stored as the video id that onReady passes to
         * loadVideo.
         */
        fun open(currActivity: Activity, url: String) {
            val intent = Intent(currActivity, YoutubeVideoActivity::class.java)
            intent.putExtra("videoId", url)
            currActivity.startActivity(intent)
        }
    }
}
