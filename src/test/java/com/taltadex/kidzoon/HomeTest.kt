/*
 * Drives HomeActivity under Robolectric against the backend state that AppTest exposes, and checks
 * what the app leaves behind in prefs, the database, that state, started activities and shown
 * dialogs. Each test signs a user in, seeds state, calls home() and then clicks views or changes
 * state, polling with idleUntil until the effect appears. The helpers open home with one fixed
 * intent, read the fragment in the container, open the drawer dialog and run DAO reads on the io
 * scheduler. Seeding must come before home() so the first feed load sees it. Later changes reach
 * the app only as socket events, and every read or write of state is wrapped in
 * synchronized(state).
 */
package com.taltadex.kidzoon

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.taltadex.kidzoon.activities.BlockedListActivity
import com.taltadex.kidzoon.activities.ChangePasswordActivity
import com.taltadex.kidzoon.activities.FollowRequestActivity
import com.taltadex.kidzoon.activities.FriendRequestActivity
import com.taltadex.kidzoon.activities.HomeActivity
import com.taltadex.kidzoon.activities.LevelsActivity
import com.taltadex.kidzoon.activities.LoginActivity
import com.taltadex.kidzoon.activities.NotificationSettingActivity
import com.taltadex.kidzoon.activities.PrivacySettingActivity
import com.taltadex.kidzoon.activities.ProfileInformationActivity
import com.taltadex.kidzoon.activities.UserActivity
import com.taltadex.kidzoon.fragments.ChatFragment
import com.taltadex.kidzoon.fragments.FeedsFragment
import com.taltadex.kidzoon.fragments.ProfileFragment
import com.taltadex.kidzoon.models.Aws
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.models.Message
import com.taltadex.kidzoon.models.NotificationData
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.MyApplication
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.backend.Routes

/** The home screen's tabs, drawer, language, log-out, live updates and upload settings. */
class HomeTest : AppTest() {

    /**
     * Every home screen in this class is opened with the same "flag" extra, so tests differ only
     * in the signed-in user and the seeded state.
     */
    private fun home(): HomeActivity = open(HomeActivity::class.java, Intent().putExtra("flag", 1))
    private fun shown(home: HomeActivity): Fragment? {
        // Lets pending work from a tab click run before the container is read. The result is null
        // when no fragment has been added yet.
        idleFor(10)
        return home.supportFragmentManager.findFragmentById(R.id.container)
    }
    private fun drawer(home: HomeActivity): AlertDialog {
        // Each call clicks the menu icon again and returns the newest AlertDialog, so a row is
        // always clicked on the dialog just opened, never on an older one.
        home.findViewById<View>(R.id.ivMenu).performClick()
        return ShadowAlertDialog.getLatestAlertDialog()
    }
    /**
     * Runs f on RxJava's io scheduler and blocks the test until it returns, so DAO reads happen on
     * that scheduler and not on the test's own thread.
     */
    private fun <T : Any> io(f: () -> T): T = Single.fromCallable(f).subscribeOn(Schedulers.io()).blockingGet()
    /**
     * Takes the first emission of the post table and looks for the id. A null result means the
     * feed has not stored that post yet, so the tests use it as the sign that the feed load has
     * finished.
     */
    private fun cached(id: Int) = io { db.postDao().all().blockingFirst() }.find { it.id == id }

    @Test
    fun tabsSwitchScreensAndChatBelowItsLevelLeadsToLevels() {
        // With a level-3 user the chat tab opens ChatFragment. The same click by the level-1 user
        // further down does not.
        val me = signIn(level = 3)
        val home = home()
        assertTrue(shown(home) is FeedsFragment)
        home.findViewById<View>(R.id.llChat).performClick()
        assertTrue(shown(home) is ChatFragment)
        home.findViewById<View>(R.id.llProfile).performClick()
        assertTrue(shown(home) is ProfileFragment)
        // the profile tab's menu opens the home drawer
        assertTrue(texts(drawer(home).window!!.decorView).contains(me.name))

        // Signing in again replaces the user, and a fresh home() is opened for them. Their chat
        // click leaves FeedsFragment in place and shows a dialog whose instructions button leads
        // to the levels screen.
        signIn("Low", level = 1)
        val low = home()
        low.findViewById<View>(R.id.llChat).performClick()
        assertTrue(shown(low) is FeedsFragment)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnInstructions).performClick()
        next(low, LevelsActivity::class.java)
    }

    @Test
    fun drawerShowsUserAndEachRowOpensItsScreen() {
        val me = signIn("Sara", level = 3)
        val home = home()
        val shown = texts(drawer(home).window!!.decorView)
        // The message argument prints every text found in the dialog, so a failure shows what the
        // drawer did show.
        assertTrue(shown.toString(), shown.containsAll(listOf("Sara", "@" + me.username, "Level 3")))
        // Each pair is a drawer row and the activity its click must start. next checks the started
        // activity before the following row is tried.
        for ((row, cls) in listOf(R.id.llLevel to LevelsActivity::class.java, R.id.llBlockedUser to BlockedListActivity::class.java,
                R.id.llFollowRequest to FollowRequestActivity::class.java, R.id.llUserId to UserActivity::class.java,
                R.id.llFriendRequest to FriendRequestActivity::class.java, R.id.llProfileInfo to ProfileInformationActivity::class.java,
                R.id.llPrivacySetting to PrivacySettingActivity::class.java, R.id.llChangePassword to ChangePasswordActivity::class.java,
                R.id.llNotificationSetting to NotificationSettingActivity::class.java)) {
            drawer(home).findViewById<View>(row).performClick()
            next(home, cls)
        }
        drawer(home).findViewById<View>(R.id.llTerms).performClick()
        // Only the action is checked for the terms row. The URL it views is not asserted.
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).nextStartedActivity.action)
        drawer(home).findViewById<View>(R.id.llShareApp).performClick()
        val share = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps the real share intent in EXTRA_INTENT, and that intent's text must end
        // with the app's package name.
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(home.packageName))
        val last = drawer(home)
        last.findViewById<View>(R.id.llGoProfile).performClick()
        assertTrue(shown(home) is ProfileFragment)
        // The kept dialog reference shows that this row both switches to the profile tab and
        // dismisses the drawer it was clicked in.
        assertFalse(last.isShowing)
    }

    @Test
    fun switchingToArabicReopensHomeInArabic() {
        signIn()
        val home = home()
        try {
            drawer(home).findViewById<View>(R.id.llChangeLanguage).performClick()
            // The choice is stored in preferences as "ar" before the activity restarts.
            assertEquals("ar", prefs.getFromPreference(Constants.KEY_PREF_USER_LANGUAGE))
            val arabic = next(home, HomeActivity::class.java)
            // The language change finishes the current home and starts a new HomeActivity, and
            // that new one is the one checked in Arabic.
            assertTrue(home.isFinishing)
            assertEquals("المنشورات", arabic.findViewById<TextView>(R.id.tvFeeds).text.toString())
            // Once Arabic is active, the drawer's language row offers English.
            assertEquals("English", drawer(arabic).findViewById<TextView>(R.id.tvLanguage).text.toString())
        } finally {
            // AppSession holds the locale outside any activity. It is reset here even when an
            // assertion fails, or later tests would see Arabic text.
            AppSession.locale = "en"
            AppSession.localeEnglish = true
        }
    }

    @Test
    fun logOutClearsUserTokenAndCacheAndOpensSignIn() {
        val me = signIn()
        val token = prefs.getFromPreference(Constants.KEY_TOKEN)
        // The seeded post, friend 90, message 91 (from me to 90) and notification 92 put at least
        // one row in each table that log-out must empty.
        val post = synchronized(state) { state.createPost(me, "public", listOf(), listOf(), "mine", listOf(), "p1") }
        io {
            db.friendDao().insert(listOf(Friend().also { it.id = 90 }))
            db.messageDao().insert(Message().also { it.id = 91; it.senderId = me.id; it.receiverId = 90 })
            db.notificationDao().insert(NotificationData().also { it.id = 92 })
        }
        val home = home()
        // Waiting for the feed to be cached first means the post table is known to hold a row.
        // Otherwise an empty table afterwards would prove nothing.
        idleUntil("the feed cached") { cached(post.id) != null }
        drawer(home).findViewById<View>(R.id.llLogOut).performClick()
        idleUntil("sign-in") { shadowOf(home).peekNextStartedActivity() != null }
        next(home, LoginActivity::class.java)
        assertNull(prefs.userDetails)
        assertNull(prefs.getFromPreference(Constants.KEY_TOKEN))
        // Log-out must also revoke the old token on the server side, not only drop it from prefs.
        assertTrue(synchronized(state) { state.tokens[token]!!.revoked })
        // Clearing may finish after sign-in has started, so the tables are polled. The message
        // query uses the same two ids as the seeded message.
        idleUntil("tables emptied") {
            io { listOf(db.postDao().all(), db.friendDao().all(), db.messageDao().all(me.id, 90), db.notificationDao().all())
                .all { it.blockingFirst().isEmpty() } }
        }
    }

    @Test
    fun socketEventsUpdateCacheBannerAndListeners() {
        val me = signIn()
        val other = user("Ali")
        // Befriending and posting before home() lets the first feed load cache other's post, and
        // the cached counts are then compared against it.
        val post = synchronized(state) {
            state.befriend(me, other)
            state.createPost(other, "public", listOf(), listOf(), "hi", listOf(), "p1")
        }
        val home = home()
        // state.online holding me.id means the app's socket is connected. Events emitted before
        // that point could be lost.
        idleUntil("connected and feed cached") { synchronized(state) { state.online.containsKey(me.id) } && cached(post.id) != null }
        val heard = mutableListOf<String>()
        // The receiver is registered before any event is produced, so none of the three local
        // broadcasts can be missed.
        LocalBroadcastManager.getInstance(MyApplication.appContext).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { heard += intent.action!! }
        }, IntentFilter().apply { listOf("invitationReceived", "userFollowers", "new_message").forEach { addAction(it) } })
        // One like, one comment and one share from other should each add 1 to the cached counts.
        // The stranger's request and follow should lead to the invitationReceived and
        // userFollowers broadcasts.
        synchronized(state) {
            state.like(other, post, true)
            state.comment(other, post, null, "nice", null, "c1")
            state.share(other, post, "public", listOf(), listOf(), "", "s1")
            val stranger = user("Zed")
            state.sendRequest(stranger, me)
            state.follow(stranger, me)
            val m = state.send(other, me, "hello", null, null, null, null, null, null, null, null, "m1")
            // The newMessage event is emitted explicitly to me.id with the message as Routes
            // renders it for the client.
            state.emit(me.id, "newMessage", Routes(state).message(m))
        }
        idleUntil("counts cached") { cached(post.id)!!.let { it.likes == 1 && it.comments == 1 && it.shares == 1 } }
        idleUntil("new-post banner") { home.findViewById<View>(R.id.tvNewPost).visibility == View.VISIBLE }
        idleUntil("broadcasts") { heard.containsAll(listOf("invitationReceived", "userFollowers", "new_message")) }
        idleUntil("message stored") { io { db.messageDao().all(me.id, other.id).blockingFirst() }.any { it.message == "hello" } }
    }

    @Test
    fun aDestroyedHomeNoLongerHearsTheSocket() {
        // Builds a first HomeActivity and tears it down fully, then opens a live one. If the
        // destroyed one still listened, one follow would be broadcast twice.
        val me = signIn()
        Robolectric.buildActivity(HomeActivity::class.java, Intent().putExtra("flag", 1)).setup().pause().stop().destroy()
        home()
        idleUntil("connected") { synchronized(state) { state.online.containsKey(me.id) } }
        var heard = 0
        LocalBroadcastManager.getInstance(MyApplication.appContext).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { heard++ }
        }, IntentFilter("userFollowers"))
        synchronized(state) { state.follow(user("Zed"), me) }
        idleUntil("the broadcast") { heard > 0 }
        // The sleep and the idle give a second listener time to fire. A count of exactly 1 shows
        // the destroyed activity has stopped listening.
        Thread.sleep(300)
        idleFor(10)
        assertEquals(1, heard)
    }

    @Test
    fun uploadSettingsFetchedOnceAndKept() {
        // The first home stores the upload settings fetched from the server, whose URL is the
        // backend's.
        val me = signIn()
        home()
        idleUntil("settings stored") { prefs.awsSetting != null }
        assertEquals(backend.serverUrl, prefs.awsSetting.AWS_URL)
        // Overwrites the settings locally with "kept" values before the second home opens.
        prefs.saveAWSSetting(Aws("kept", "kidzoon", "local", "kept", backend.serverUrl))
        val post = synchronized(state) { state.createPost(me, "public", listOf(), listOf(), "mine", listOf(), "p1") }
        home()
        // Waiting for the feed shows that the second home finished its startup calls. The access
        // key is still "kept", so settings already stored are not fetched again.
        idleUntil("the feed") { cached(post.id) != null }
        assertEquals("kept", prefs.awsSetting.AWS_ACCESS_KEY_ID)
    }
}
