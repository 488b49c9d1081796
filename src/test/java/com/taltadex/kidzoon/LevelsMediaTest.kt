package com.taltadex.kidzoon

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.taltadex.kidzoon.activities.HomeActivity
import com.taltadex.kidzoon.activities.LevelDetailActivity
import com.taltadex.kidzoon.activities.LevelsActivity
import com.taltadex.kidzoon.activities.VideoPlayerActivity
import com.taltadex.kidzoon.activities.YoutubeVideoActivity
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.YoutubeHelper
import com.google.android.exoplayer2.ui.PlayerView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.backend.MediaRec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

/** L1-L6: levels, level detail, the video and YouTube players, the photo gallery and the full-screen photo. */
class LevelsMediaTest : AppTest() {

    private fun home(): HomeActivity = open(HomeActivity::class.java, Intent().putExtra("flag", 1))

    /** The levels screen, opened from the home drawer's level row. */
    private fun levels(): LevelsActivity {
        val home = home()
        home.findViewById<View>(R.id.ivMenu).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.llLevel).performClick()
        val a = next(home, LevelsActivity::class.java)
        idleUntil("levels") { a.findViewById<RecyclerView>(R.id.rvLevels).adapter!!.itemCount == 5 }
        return a
    }

    /** The row at i, laid out as the screen would draw it. */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.scrollToPosition(i)
        idleFor(100)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** The first row of the home feed, drawn. */
    private fun feedRow(home: HomeActivity): View {
        val rv = home.findViewById<RecyclerView>(R.id.recycler)
        idleUntil("feed") { (rv.adapter?.itemCount ?: 0) > 0 }
        return row(rv, 0)
    }

    @Test
    fun levelsShowEachStatusFromTheUsersLevel() {
        signIn(level = 3)
        val a = levels()
        assertEquals("3", a.findViewById<TextView>(R.id.tvCurrentLevel).text.toString())
        val rv = a.findViewById<RecyclerView>(R.id.rvLevels)
        assertEquals(listOf("1 Unlocked", "2 Unlocked", "3 Current", "4 Locked", "5 Locked"),
            (0 until 5).map { row(rv, it).let { r -> text(r, R.id.tvLevelCount) + " " + text(r, R.id.tvLevelStatus) } })
        row(rv, 3).performClick()
        val detail = next(a, LevelDetailActivity::class.java)
        assertEquals(3, detail.findViewById<ViewPager2>(R.id.vpLevel).currentItem)
    }

    @Test
    fun levelDetailBrowsesAndShowsHowAndWhatsNew() {
        signIn(level = 3)
        val a = levels()
        row(a.findViewById(R.id.rvLevels), 1).performClick()
        val d = next(a, LevelDetailActivity::class.java)
        idleFor(100)
        val body = d.findViewById<View>(R.id.container)
        assertEquals(listOf("To reach level 2 you have to do:", "Publish 4 posts", "Add 6 friends"), texts(body))
        d.findViewById<View>(R.id.llWhats_new).performClick()
        idleFor(100)
        assertEquals(listOf("What you get in level 2:", "Chat with your friends"), texts(body))
        d.findViewById<View>(R.id.ivNext).performClick()
        idleFor(100)
        assertEquals(2, d.findViewById<ViewPager2>(R.id.vpLevel).currentItem)
        assertEquals(listOf("To reach level 3 you have to do:", "Publish 6 posts", "Add 9 friends"), texts(body))
        d.findViewById<View>(R.id.ivBackward).performClick()
        d.findViewById<View>(R.id.ivBackward).performClick()
        idleFor(100)
        assertEquals(listOf("To reach level 1 you have to do:", "Publish 2 posts", "Add 3 friends"), texts(body))
        assertEquals(View.GONE, d.findViewById<View>(R.id.ivBackward).visibility)
    }

    @Test
    fun videoOfAFeedRowIsPreparedFromTheStandIn() {
        val me = signIn()
        synchronized(state) { state.createPost(me, "public", listOf(), listOf(), "my clip", listOf(MediaRec("video", "uploads/media/video", "clip.mp4")), "l1") }
        val home = home()
        feedRow(home).findViewById<View>(R.id.ivSingleImage).performClick()
        val v = next(home, VideoPlayerActivity::class.java)
        val player = v.findViewById<PlayerView>(R.id.exoplayerView).player!!
        assertEquals(Constants.MEDIA_VIDEO_URL + "clip.mp4", player.currentMediaItem!!.playbackProperties!!.uri.toString())
        assertTrue(player.playWhenReady)
        v.findViewById<View>(R.id.ivClose).performClick()
        assertTrue(v.isFinishing)
    }

    @Test
    fun youtubeOfAFeedRowLoadsGoesFullScreenAndSkipsTenSeconds() {
        val me = signIn()
        YoutubeHelper.THUMBNAIL_URL = backend.serverUrl + "vi/"
        synchronized(state) { state.createPost(me, "public", listOf(), listOf(), "watch", listOf(MediaRec("youtube", "https://www.youtube.com/watch?v=dQw4w9WgXcQ")), "l1") }
        val home = home()
        feedRow(home).findViewById<View>(R.id.ivSingleImage).performClick()
        val y = next(home, YoutubeVideoActivity::class.java)
        // the device: the network is there, the page's player reports ready, then the playing time
        y.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleFor(100)
        val web = y.findViewById<YouTubePlayerView>(R.id.youtube_player).let { find(it, WebView::class.java) }!!
        val bridge = shadowOf(web).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        bridge.sendYouTubeIFrameAPIReady(); bridge.sendReady()
        idleFor(100)
        assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.contains("loadVideo('dQw4w9WgXcQ'"))
        bridge.sendVideoCurrentTime("42.5")
        idleFor(100)
        y.findViewById<View>(R.id.fullscreen_button).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, y.requestedOrientation)
        y.findViewById<View>(R.id.custom_action_right_button).performClick()
        idleFor(100)
        assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.contains("seekTo(52.5"))
    }

    private fun <T : View> find(v: View, cls: Class<T>): T? {
        if (cls.isInstance(v)) return cls.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), cls)?.let { return it }
        return null
    }
}
