/*
 * Exercises the levels list and level detail, the ExoPlayer and YouTube players, the profile's
 * photo and video tabs, the photo gallery and the full-screen photo popup, all reached by clicks
 * as a user would make them. levels(), feedRow() and youtube() navigate to a screen and wait until
 * its data is shown. photos() seeds image posts whose files are real PNGs, so images can load.
 * loadedScale() and doubleTap() measure zoom through the ImageView's matrix, and find() walks a
 * view tree to reach views that have no known id. The Arabic test resets AppSession in a finally
 * block.
 */
package com.taltadex.kidzoon

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.exoplayer2.ui.PlayerView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.taltadex.kidzoon.activities.HomeActivity
import com.taltadex.kidzoon.activities.LevelDetailActivity
import com.taltadex.kidzoon.activities.LevelsActivity
import com.taltadex.kidzoon.activities.PhotoGalleryActivity
import com.taltadex.kidzoon.activities.VideoPlayerActivity
import com.taltadex.kidzoon.activities.YoutubeVideoActivity
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.YoutubeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.MediaRec
import stubs.backend.UserRec

/** Levels, level detail, the video and YouTube players, the photo gallery and the full-screen photo. */
class LevelsMediaTest : AppTest() {

    /**
     * Opened with the same "flag" extra in every test of this class.
     */
    private fun home(): HomeActivity = open(HomeActivity::class.java, Intent().putExtra("flag", 1))

    /** The levels screen, opened from the home drawer's level row. */
    private fun levels(): LevelsActivity {
        val home = home()
        home.findViewById<View>(R.id.ivMenu).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.llLevel).performClick()
        val a = next(home, LevelsActivity::class.java)
        // Returns only once the adapter holds all five levels, so later row lookups have something
        // to bind.
        idleUntil("levels") { a.findViewById<RecyclerView>(R.id.rvLevels).adapter!!.itemCount == 5 }
        return a
    }

    /** The row at i, laid out as the screen would draw it. */
    private fun row(rv: RecyclerView, i: Int): View {
        // RecyclerView only binds rows near the visible area, and findViewHolderForAdapterPosition
        // returns null for unbound positions. Scrolling first and letting layout run avoids that
        // null.
        rv.scrollToPosition(i)
        idleFor(100)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** The first row of the home feed, drawn. */
    private fun feedRow(home: HomeActivity): View {
        val rv = home.findViewById<RecyclerView>(R.id.recycler)
        // The adapter may still be unset when this starts, which counts as zero items.
        idleUntil("feed") { (rv.adapter?.itemCount ?: 0) > 0 }
        return row(rv, 0)
    }

    @Test
    fun levelsShowEachStatusFromTheUsersLevel() {
        signIn(level = 3)
        val a = levels()
        assertEquals("3", a.findViewById<TextView>(R.id.tvCurrentLevel).text.toString())
        val rv = a.findViewById<RecyclerView>(R.id.rvLevels)
        // With level 3, levels below it read Unlocked, level 3 reads Current and those above read
        // Locked. Row 3 is level 4, and its click opens the detail pager at page 3, so a row's
        // adapter position is also its pager page.
        assertEquals(listOf("1 Unlocked", "2 Unlocked", "3 Current", "4 Locked", "5 Locked"),
            (0 until 5).map { row(rv, it).let { r -> text(r, R.id.tvLevelCount) + " " + text(r, R.id.tvLevelStatus) } })
        row(rv, 3).performClick()
        val detail = next(a, LevelDetailActivity::class.java)
        assertEquals(3, detail.findViewById<ViewPager2>(R.id.vpLevel).currentItem)
    }

    @Test
    fun levelsWithoutTheUsersLevelAreAllLocked() {
        signIn()
        // Opens the levels screen directly rather than through the drawer. With signIn's default
        // level, each of the five rows reads Locked.
        val rv = open(LevelsActivity::class.java).findViewById<RecyclerView>(R.id.rvLevels)
        idleUntil("levels") { rv.adapter!!.itemCount == 5 }
        assertEquals(List(5) { "Locked" }, (0 until 5).map { text(row(rv, it), R.id.tvLevelStatus) })
    }

    @Test
    fun levelDetailBrowsesAndShowsHowAndWhatsNew() {
        signIn(level = 3)
        val a = levels()
        // Row 1 is level 2.
        row(a.findViewById(R.id.rvLevels), 1).performClick()
        val d = next(a, LevelDetailActivity::class.java)
        idleFor(100)
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child. Page 1 is read
        // from there.
        val page = (d.findViewById<ViewPager2>(R.id.vpLevel).getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Level 2", text(page, R.id.tvLevelStatus))
        assertEquals(View.GONE, page.findViewById<View>(R.id.ivLock).visibility)
        val body = d.findViewById<View>(R.id.container)
        // The asserted texts follow a pattern: level n asks for 2n posts and 3n friends (level 2:
        // 4 and 6, level 3: 6 and 9).
        assertEquals(listOf("To reach level 2 you have to do:", "Publish 4 posts", "Add 6 friends"), texts(body))
        d.findViewById<View>(R.id.llWhats_new).performClick()
        idleFor(100)
        assertEquals(listOf("What you get in level 2:", "Chat with your friends"), texts(body))
        d.findViewById<View>(R.id.ivNext).performClick()
        idleFor(100)
        // After ivNext the body shows the requirements of the new page again, not its what's-new
        // list.
        assertEquals(2, d.findViewById<ViewPager2>(R.id.vpLevel).currentItem)
        assertEquals(listOf("To reach level 3 you have to do:", "Publish 6 posts", "Add 9 friends"), texts(body))
        d.findViewById<View>(R.id.ivBackward).performClick()
        d.findViewById<View>(R.id.ivBackward).performClick()
        idleFor(100)
        assertEquals(listOf("To reach level 1 you have to do:", "Publish 2 posts", "Add 3 friends"), texts(body))
        // Two steps back from page 2 reach page 0, where the backward arrow is hidden.
        assertEquals(View.GONE, d.findViewById<View>(R.id.ivBackward).visibility)
    }

    @Test
    fun videoOfAFeedRowIsPreparedFromTheStandIn() {
        val me = signIn()
        // The post's only media is a video named clip.mp4, so its feed row shows the single-image
        // view.
        synchronized(state) { state.createPost(me, "public", listOf(), listOf(), "my clip", listOf(MediaRec("video", "uploads/media/video", "clip.mp4")), "l1") }
        val home = home()
        feedRow(home).findViewById<View>(R.id.ivSingleImage).performClick()
        val v = next(home, VideoPlayerActivity::class.java)
        val player = v.findViewById<PlayerView>(R.id.exoplayerView).player!!
        // The player's URI is Constants.MEDIA_VIDEO_URL followed by the file name alone.
        assertEquals(Constants.MEDIA_VIDEO_URL + "clip.mp4", player.currentMediaItem!!.playbackProperties!!.uri.toString())
        // playWhenReady being true means playback starts as soon as the player is prepared.
        assertTrue(player.playWhenReady)
        v.findViewById<View>(R.id.ivClose).performClick()
        assertTrue(v.isFinishing)
    }

    /** The YouTube screen opened from a feed row, its page loaded and reporting ready as the device's web player would. */
    private fun youtube(): Triple<YoutubeVideoActivity, WebView, YouTubePlayerBridge> {
        val me = signIn()
        // Points thumbnail loading at the test server so the feed row's preview image comes from
        // there.
        YoutubeHelper.THUMBNAIL_URL = backend.serverUrl + "vi/"
        synchronized(state) { state.createPost(me, "public", listOf(), listOf(), "watch", listOf(MediaRec("youtube", "https://www.youtube.com/watch?v=dQw4w9WgXcQ")), "l1") }
        val home = home()
        feedRow(home).findViewById<View>(R.id.ivSingleImage).performClick()
        val y = next(home, YoutubeVideoActivity::class.java)
        // Sent as a sticky broadcast, so a connectivity receiver registered after this call still
        // receives it.
        y.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleFor(100)
        // The WebView has no id, so it is found by walking the player view's tree.
        val web = find(y.findViewById<YouTubePlayerView>(R.id.youtube_player), WebView::class.java)!!
        val bridge = shadowOf(web).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        // The page's JavaScript would normally make these calls. Calling them by hand marks the
        // player as ready, so the activity can load its video.
        bridge.sendYouTubeIFrameAPIReady(); bridge.sendReady()
        idleFor(100)
        return Triple(y, web, bridge)
    }

    @Test
    fun youtubeOfAFeedRowLoadsGoesFullScreenAndSkipsTenSeconds() {
        val (y, web, bridge) = youtube()
        // The video id from the post's watch link must appear in the loadVideo call the WebView
        // ran.
        assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.contains("loadVideo('dQw4w9WgXcQ'"))
        // Reports 42.5 s as the current time. The right action button then seeks 10 s ahead: 42.5
        // + 10 = 52.5.
        bridge.sendVideoCurrentTime("42.5")
        idleFor(100)
        y.findViewById<View>(R.id.fullscreen_button).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, y.requestedOrientation)
        y.findViewById<View>(R.id.custom_action_right_button).performClick()
        idleFor(100)
        assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.contains("seekTo(52.5"))
    }

    @Test
    fun youtubeSkipBeforeAnyTimeIsKnownStaysAndLeavingFullScreenTurnsBack() {
        val (y, web, _) = youtube()
        y.findViewById<View>(R.id.custom_action_right_button).performClick()
        idleFor(100)
        // With no time reported yet, the skip button loads no seekTo at all.
        assertFalse(shadowOf(web).lastLoadedUrl.contains("seekTo"))
        y.findViewById<View>(R.id.fullscreen_button).performClick()
        y.findViewById<View>(R.id.fullscreen_button).performClick()
        // Two fullscreen clicks go landscape and back, leaving the screen in portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, y.requestedOrientation)
        y.findViewById<View>(R.id.ivClose).performClick()
        assertTrue(y.isFinishing)
    }

    @Test
    fun levelsAndLevelDetailInArabic() {
        signIn(level = 2)
        // The language is set in preferences before any screen opens, so the levels screen is
        // drawn in Arabic from the start.
        prefs.saveInPreference(Constants.KEY_PREF_USER_LANGUAGE, "ar")
        try {
            val a = levels()
            val rv = a.findViewById<RecyclerView>(R.id.rvLevels)
            // With level 2, the first three rows read unlocked, current and locked in Arabic.
            assertEquals(listOf("مفتوح", "الحالي", "مقفل"), (0..2).map { text(row(rv, it), R.id.tvLevelStatus) })
            row(rv, 1).performClick()
            val d = next(a, LevelDetailActivity::class.java)
            idleFor(100)
            assertEquals(listOf("للوصول إلى المستوى 2 عليك أن تقوم بما يلي:", "انشر 4 منشورات", "أضف 6 أصدقاء"), texts(d.findViewById(R.id.container)))
            d.findViewById<View>(R.id.llWhats_new).performClick()
            idleFor(100)
            assertEquals(listOf("ما ستحصل عليه في المستوى 2:", "تحدث مع أصدقائك"), texts(d.findViewById(R.id.container)))
        } finally {
            // AppSession keeps the locale across activities, so it is reset even when an assertion
            // fails.
            AppSession.locale = "en"
            AppSession.localeEnglish = true
        }
    }

    @Test
    fun profileWithoutPhotosSaysSoAndItsVideoTabPlaysAVideo() {
        val me = signIn()
        // The only post has a video and no image, so the photos tab has nothing to show.
        synchronized(state) { state.createPost(me, "public", listOf(), listOf(), "", listOf(MediaRec("video", "uploads/media/video", "v.mp4")), "l1") }
        val home = home()
        home.findViewById<View>(R.id.llProfile).performClick()
        idleFor(100)
        home.findViewById<View>(R.id.llPhotos).performClick()
        idleFor(100)
        val tab = home.findViewById<View>(R.id.profile_container)
        idleUntil("no photos") { texts(tab).contains("No photos yet") }
        home.findViewById<View>(R.id.llVideo).performClick()
        idleFor(100)
        val grid = tab.findViewById<RecyclerView>(R.id.recycler)
        // The video tab's grid shares the recycler id with the photos grid and is polled until its
        // one video appears.
        idleUntil("videos") { grid.adapter?.itemCount == 1 }
        row(grid, 0).performClick()
        val v = next(home, VideoPlayerActivity::class.java)
        assertEquals(Constants.MEDIA_VIDEO_URL + "v.mp4", v.findViewById<PlayerView>(R.id.exoplayerView).player!!.currentMediaItem!!.playbackProperties!!.uri.toString())
    }

    /** Photos of the user, each in its own post, stored in the stand-in as the upload would leave them (newest last). */
    private fun photos(u: UserRec, vararg names: String) = names.forEach { n ->
        backend.files.put("kidzoon/uploads/media/image/$n", backend.files.get("kidzoon/uploads/levels/level${names.indexOf(n) + 1}.png")!!)
        synchronized(state) { state.createPost(u, "public", listOf(), listOf(), "", listOf(MediaRec("image", "uploads/media/image", n)), n) }
    }

    /** The image's scale on screen once it has loaded. */
    private fun loadedScale(iv: ImageView): Float {
        // Waits until a decoded bitmap is set. Before that the matrix does not yet hold the fitted
        // scale.
        idleUntil("image") { iv.drawable is BitmapDrawable }
        // The image matrix has nine values, and MSCALE_X is the horizontal scale.
        return FloatArray(9).also { iv.imageMatrix.getValues(it) }[Matrix.MSCALE_X]
    }

    private fun doubleTap(v: View) {
        val t = SystemClock.uptimeMillis()
        // Two down/up pairs at 100,100. Even indexes are downs and odd ones are ups. The second
        // down comes 160 ms after the first, within the platform's usual double-tap timeout.
        for ((i, at) in listOf(0L, 60L, 160L, 220L).withIndex())
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + at, if (i % 2 == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_UP, 100f, 100f, 0))
    }

    @Test
    fun galleryFromTheProfilesPhotosSwipesAndZooms() {
        val me = signIn()
        photos(me, "a.png", "b.png", "c.png")
        val home = home()
        home.findViewById<View>(R.id.llProfile).performClick()
        idleFor(100)
        home.findViewById<View>(R.id.llPhotos).performClick()
        idleFor(100)
        val grid = home.findViewById<View>(R.id.profile_container).findViewById<RecyclerView>(R.id.recycler)
        idleUntil("photos") { grid.adapter?.itemCount == 3 }
        // Clicking the middle photo opens the gallery on page 1, so the tapped grid position
        // becomes the starting page.
        row(grid, 1).performClick()
        val g = next(home, PhotoGalleryActivity::class.java)
        val pager = g.findViewById<ViewPager2>(R.id.viewPager)
        assertEquals(1, pager.currentItem)
        // A fake drag of 80% of the pager's width to the left moves to the next page, 2.
        pager.beginFakeDrag(); pager.fakeDragBy(-pager.width * 0.8f); pager.endFakeDrag()
        idleFor(500)
        assertEquals(2, pager.currentItem)
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(2)!!.itemView.findViewById<ImageView>(R.id.ivGallery)
        val fit = loadedScale(page)
        doubleTap(page)
        // A double tap doubles the fitted scale, within 0.01.
        assertEquals(2 * fit, FloatArray(9).also { page.imageMatrix.getValues(it) }[Matrix.MSCALE_X], 0.01f)
        g.findViewById<View>(R.id.ib_close).performClick()
        assertTrue(g.isFinishing)
    }

    @Test
    fun photoOfAFeedRowOpensFullScreenAndZooms() {
        val me = signIn()
        photos(me, "a.png")
        val home = home()
        feedRow(home).findViewById<View>(R.id.ivSingleImage).performClick()
        // A photo tapped in the feed opens a PopupWindow, not an activity, so it is read from the
        // application's shadow.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
        assertTrue(popup.isShowing)
        val iv = find(popup.contentView, ImageView::class.java)!!
        val fit = loadedScale(iv)
        doubleTap(iv)
        assertEquals(2 * fit, FloatArray(9).also { iv.imageMatrix.getValues(it) }[Matrix.MSCALE_X], 0.01f)
        // The first TextView in the popup's tree is taken as its close control, and clicking it
        // dismisses the popup.
        find(popup.contentView, TextView::class.java)!!.performClick()
        assertFalse(popup.isShowing)
    }

    private fun <T : View> find(v: View, cls: Class<T>): T? {
        // Checks the view itself before its children, so the result is the first match in
        // depth-first order, or null when nothing matches.
        if (cls.isInstance(v)) return cls.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), cls)?.let { return it }
        return null
    }
}
