/*
 * Checks the notifications screen and the push service end to end with Robolectric. Each test
 * seeds the in-process backend `state` inside synchronized(state), then polls with idleUntil until
 * the app's asynchronous work shows up. Screen tests open HomeActivity and tap the bell through
 * `list`, act on rows with `row`, `touch` and `pull`, then compare the adapter, `state` and the
 * Room cache. Push tests let `state` record pushes for a device token and hand each to a freshly
 * created MyFirebaseMessagingService through `deliver`. They then fire the posted notification's
 * content intent with `tap` to read the activity and extras it starts.
 */
package com.taltadex.kidzoon

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.RemoteMessage
import com.taltadex.kidzoon.FCM.MyFirebaseMessagingService
import com.taltadex.kidzoon.activities.ChatDetailActivity
import com.taltadex.kidzoon.activities.FeedDetailActivity
import com.taltadex.kidzoon.activities.HomeActivity
import com.taltadex.kidzoon.activities.MyProfileActivity
import com.taltadex.kidzoon.activities.NotificationActivity
import com.taltadex.kidzoon.fragments.ProfileFragment
import com.taltadex.kidzoon.utils.AppSession
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.PostRec
import stubs.backend.UserRec

/** The notifications list from the feed's bell, and push messages, against the backend stand-in. */
class NotificationTest : AppTest() {

    /**
     * Makes a post by u with the given text and empty lists for the other arguments; the "l"
     * prefix plus nextId gives every call a distinct local id.
     */
    private fun post(u: UserRec, text: String): PostRec =
        synchronized(state) { state.createPost(u, "public", listOf(), listOf(), text, listOf(), "l" + state.nextId()) }

    /**
     * Records a notification to `to` from `from`, with a text in each language built from the
     * type; value goes with the "post_id" argument, and callers pass a post id.
     */
    private fun notify(to: UserRec, type: String, from: UserRec, value: Int) =
        synchronized(state) { state.notify(to.id, type, from, value, "post_id", "did $type", "فعل $type") }

    /** The list as the feed's bell opens it, once the first rows are shown. */
    private fun list(rows: Int): NotificationActivity {
        val home = open(HomeActivity::class.java, Intent().putExtra("flag", 1))
        home.findViewById<View>(R.id.btnNotification).performClick()
        val a = next(home, NotificationActivity::class.java)
        // Waits for exactly `rows` items, so a caller passes the size of the first page it
        // expects: 20 when 25 exist, all of them when there are fewer.
        idleUntil("$rows rows") { a.notificationAdapter.itemCount == rows }
        return a
    }

    private fun recycler(a: Activity) = a.findViewById<RecyclerView>(R.id.recycler)

    /**
     * Scrolling and then idling 100 ms lets the RecyclerView bind the holder; for an unbound
     * position findViewHolderForAdapterPosition returns null and the !! throws.
     */
    private fun row(a: Activity, i: Int): View {
        recycler(a).scrollToPosition(i)
        idleFor(100)
        return recycler(a).findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Calls the screen's refresh listener straight from SwipeRefreshLayout's private mListener
     * field, skipping the drag gesture; this call itself does not touch the refreshing flag.
     */
    private fun pull(v: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(v) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /**
     * Blocks on the first emission of the Room notification table, subscribed on the io scheduler,
     * and returns the cached ids in the DAO's order.
     */
    private fun cachedIds() = Single.fromCallable { db.notificationDao().all().blockingFirst().map { it.id } }
        .subscribeOn(Schedulers.io()).blockingGet()

    /** A finger put down at (x, y), moved to the left by dx in steps, then lifted. */
    private fun touch(v: View, x: Float, y: Float, dx: Float = 0f) {
        val t = SystemClock.uptimeMillis()
        // Six x positions 20 ms apart: the start point and five equal steps to the left. With x =
        // 500 and dx = 200 the finger moves through 500, 460, 420, 380, 340 and 300; with dx = 0
        // every point is the same and the gesture is a plain tap.
        val xs = listOf(x) + (1..5).map { x - dx * it / 5 }
        for ((i, px) in xs.withIndex()) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20,
            if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, px, y, 0))
        // The UP event comes one step after the last move and at its x, so the gesture ends where
        // it was dragged to, 120 ms after it began.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + xs.size * 20, MotionEvent.ACTION_UP, xs.last(), y, 0))
    }

    @Test
    fun listShowsNewestPageThenOlderOnScrollAndNewerOnPull() {
        val me = signIn()
        val omar = user("Omar")
        val p = post(me, "my post")
        // 25 notifications, more than the first page of 20 that list waits for.
        repeat(25) { notify(me, "likePost", omar, p.id) }
        val a = list(20)
        assertTrue(texts(row(a, 0)).contains("Omar liked your post."))
        // Scrolling far past the end reaches the last row, so the screen fetches the older 5.
        recycler(a).scrollBy(0, 100000)
        idleUntil("older rows") { a.notificationAdapter.itemCount == 25 }
        notify(me, "commentPost", omar, p.id)
        // The pull brings in the newer comment notification, which lands on top as row 0, for 26
        // rows in all.
        pull(a.findViewById(R.id.refresh))
        idleUntil("newer row") { a.notificationAdapter.itemCount == 26 }
        assertTrue(texts(row(a, 0)).contains("Omar commented on your post."))
        // After the visit and the pull, the server counts no unread notifications for the user.
        assertEquals(0, synchronized(state) { state.unreadNotifications(me.id) })
    }

    @Test
    fun swipeLeftAndDeleteRemovesTheNotificationFromServerAndCache() {
        val me = signIn()
        val omar = user("Omar")
        val p = post(me, "my post")
        notify(me, "likePost", omar, p.id)
        notify(me, "commentPost", omar, p.id)
        val a = list(2)
        // Ids of the first and second rows; the swipe below targets row 0, so its id must go and
        // the other must stay.
        val (gone, keep) = a.arrNotification.map { it.id }
        val r = row(a, 0)
        // Drags from 20 px inside the right edge, half the row width to the left, which uncovers
        // the row's delete button.
        touch(recycler(a), r.right - 20f, r.top + r.height / 2f, r.width / 2f)
        // Lets the swipe settle before the second touch.
        idleFor(1000)
        // A tap at the swipe's start point, which now lies on the uncovered button.
        touch(recycler(a), r.right - 20f, r.top + r.height / 2f)
        // Deletion is checked in three places: the server's map, the Room cache through cachedIds,
        // and the activity's in-memory list.
        idleUntil("deleted on the server") { synchronized(state) { gone !in state.notifications } }
        idleUntil("deleted from the cache") { cachedIds() == listOf(keep) }
        assertEquals(listOf(keep), a.arrNotification.map { it.id })
    }

    @Test
    fun aTapBesideTheUncoveredButtonClosesTheRowAndDeletesNothing() {
        val me = signIn()
        val p = post(me, "my post")
        notify(me, "likePost", user("Omar"), p.id)
        val a = list(1)
        val r = row(a, 0)
        touch(recycler(a), r.right - 20f, r.top + r.height / 2f, r.width / 2f)
        idleFor(1000)
        // A tap near the bottom-left corner of the list, away from the button; it closes the open
        // row.
        touch(recycler(a), 20f, recycler(a).height - 10f)
        // Taps where the button was; with the row closed, this tap must not delete.
        touch(recycler(a), r.right - 20f, r.top + r.height / 2f)
        idleFor(1000)
        assertEquals(1, a.notificationAdapter.itemCount)
        // The notification is still on the server for this user.
        assertEquals(1, synchronized(state) { state.notifications.values.count { it.toUserId == me.id } })
    }

    @Test
    fun tapOpensThePostTheSendersProfileOrTheOwnProfileTab() {
        val me = signIn()
        val omar = user("Omar")
        val p = post(me, "my post")
        // Three notifications from one sender: a like, a friend request and a follow.
        synchronized(state) { state.like(omar, p, true); state.sendRequest(omar, me); state.follow(omar, me) }
        val a = list(3)
        // Rows are newest first, as the pull test shows, so row 2 is the like, which opens the
        // post.
        row(a, 2).performClick()
        val detail = next(a, FeedDetailActivity::class.java)
        idleUntil("the post") { texts(detail.window.decorView).contains("my post") }
        // Row 1, the request, opens the sender's profile.
        row(a, 1).performClick()
        val profile = next(a, MyProfileActivity::class.java)
        idleUntil("Omar's profile") { profile.findViewById<TextView>(R.id.tvProfileName).text.toString() == "Omar" }
        // Row 0, the follow, opens HomeActivity on the own profile tab.
        row(a, 0).performClick()
        val home = next(a, HomeActivity::class.java)
        // Gives the fragment transaction a moment to commit before the container is read.
        idleFor(10)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.container) is ProfileFragment)
    }

    @Test
    fun pullOnAnEmptyListJustStopsAndTheEmptyStateStays() {
        signIn()
        val a = list(0)
        idleUntil("empty state") { a.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }
        assertTrue(texts(a.window.decorView).contains("Nothing here yet."))
        val refresh = a.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // Set by hand because pull skips the gesture that would set it.
        refresh.isRefreshing = true
        pull(refresh)
        // Checked at once, with no idling, so a refresh on an empty list must clear the flag
        // within onRefresh itself.
        assertFalse(refresh.isRefreshing)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_empty).visibility)
    }

    // push messages: the service as Firebase runs it, handed the data the stand-in sends

    private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /**
     * All notifications that Robolectric's shadow of NotificationManager has recorded so far.
     */
    private fun posted(s: Context) = shadowOf(s.getSystemService(NotificationManager::class.java)).allNotifications

    /** Hands the service a push message and gives back the notification it posted, if any. */
    private fun deliver(s: MyFirebaseMessagingService, push: Pair<String, Map<String, String>>): Notification? {
        // The snapshot is taken before the call, so the set difference afterwards holds only what
        // this message posted; singleOrNull gives null when nothing, or more than one
        // notification, was posted.
        val before = posted(s).toSet()
        s.onMessageReceived(RemoteMessage.Builder(push.first).setData(push.second).build())
        return (posted(s) - before).singleOrNull()
    }

    /** The screen a tap on the notification starts. */
    private fun tap(n: Notification): Intent {
        // Fires the PendingIntent; Robolectric records the activity it starts on the application,
        // where nextStartedActivity reads and consumes it.
        n.contentIntent.send()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    @Test
    fun newTokenReachesTheServer() {
        val me = signIn()
        service().onNewToken("token-2")
        // The service passes the token on asynchronously, so the test waits for it to reach the
        // user's record.
        idleUntil("token stored") { synchronized(state) { me.deviceToken } == "token-2" }
    }

    @Test
    fun pushOfEachTypePostsANotificationThatOpensItsScreen() {
        val me = signIn()
        val omar = user("Omar")
        val mine = post(me, "my post")
        synchronized(state) {
            // The token is set before the actions, so the pushes they record can be picked out by
            // it below.
            me.deviceToken = "t${me.id}"
            state.befriend(me, omar)
            state.like(omar, mine, true)
            state.comment(omar, mine, null, "nice", null, "c1")
        }
        val his = post(omar, "his post")
        // The later actions run under one lock, and the pushes for this user's token are read in
        // the same block.
        val pushes = synchronized(state) {
            state.likeComment(omar, his, state.comment(me, his, null, "cool", null, "c2"), true)
            state.unfriend(me, omar)
            state.sendRequest(omar, me)
            state.follow(omar, me)
            state.acceptRequest(me, omar)
            state.send(omar, me, "hi", null, null, null, null, null, null, null, null, "m1")
            state.pushes.filter { it.first == me.deviceToken }
        }
        val s = service()
        // Every push must post exactly one notification; the !! fails the test otherwise.
        val shown = pushes.map { deliver(s, it)!! }
        val taps = shown.map { tap(it) }
        // Turns each started screen into its class name plus its extras as a plain map, so the
        // whole list can be compared with assertEquals.
        val opened = taps.map { it.component!!.className to (it.extras!!.keySet().associateWith { k -> it.extras!!.get(k) }) }
        val post = FeedDetailActivity::class.java.name
        // Expected targets, in the order the pushes were recorded: two for this user's post, two
        // for the other user's post, the sender's profile, HomeActivity with flag 3, and the chat
        // with the sender.
        assertEquals(listOf(post to mapOf("post_id" to mine.id), post to mapOf("post_id" to mine.id),
            post to mapOf("post_id" to his.id), post to mapOf("post_id" to his.id),
            MyProfileActivity::class.java.name to mapOf("id" to omar.id), HomeActivity::class.java.name to mapOf("flag" to 3),
            ChatDetailActivity::class.java.name to mapOf("friend_id" to omar.id, "friend_name" to "Omar")), opened)
        // The first tap's intent really opens the liked post.
        val detail = open(FeedDetailActivity::class.java, taps[0])
        idleUntil("the liked post") { texts(detail.window.decorView).contains("my post") }
    }

    @Test
    fun chatPushOpensItsOwnChatAndIsSkippedWhileThatChatIsOpen() {
        val me = signIn()
        val omar = user("Omar")
        val bob = user("Bob")
        synchronized(state) { me.deviceToken = "t${me.id}"; state.befriend(me, omar); state.befriend(me, bob) }
        // Sends a message to the signed-in user and returns the push that send recorded; it is
        // read as the last push under the same lock, so no other push can come between.
        fun chat(from: UserRec, text: String) = synchronized(state) {
            state.send(from, me, text, null, null, null, null, null, null, null, null, "m" + state.nextId())
            state.pushes.last()
        }
        val s = service()
        val fromOmar = deliver(s, chat(omar, "hi Sara"))!!
        deliver(s, chat(bob, "psst"))!!
        // The chat is opened with the very intent the first notification started.
        val a = open(ChatDetailActivity::class.java, tap(fromOmar))
        idleUntil("Omar's chat") { texts(a.window.decorView).contains("hi Sara") }
        // A new message from the sender whose chat is open posts nothing.
        assertNull(deliver(s, chat(omar, "are you there?")))
        // A message from anyone else still posts, titled with that sender's name.
        val shown = deliver(s, chat(bob, "psst again"))!!
        assertEquals("New Message from Bob", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun imageChatPushIsPostedOnAnExistingChannel() {
        val me = signIn()
        val omar = user("Omar")
        val push = synchronized(state) {
            me.deviceToken = "t${me.id}"; state.befriend(me, omar)
            // An image message with empty text.
            state.send(omar, me, "", "image", "uploads/media/image", "pic.jpg", ".jpg", "image/jpeg", null, "pic.jpg", "2", "a")
            state.pushes.last()
        }
        val s = service()
        val shown = deliver(s, push)!!
        // The notification's channel must be registered with NotificationManager; an unknown id
        // makes getNotificationChannel return null, and so does a missing channelId here.
        assertNotNull(shown.channelId?.let { s.getSystemService(NotificationManager::class.java).getNotificationChannel(it) })
    }

    @Test
    fun pushWithoutItsDataIsDroppedAndInArabicShowsTheArabicText() {
        val me = signIn()
        val p = post(me, "my post")
        val push = synchronized(state) { me.deviceToken = "t${me.id}"; state.like(user("Omar"), p, true); state.pushes.last() }
        val s = service()
        // The same token, but with data holding only a title: the service posts nothing.
        assertNull(deliver(s, push.first to mapOf("title" to "x")))
        // The locale is global across tests, so the finally block puts it back even when the
        // assertion fails.
        AppSession.locale = "ar"
        try {
            // With the Arabic locale, the posted text is the Arabic one for this like.
            assertEquals("Omar أعجب بمنشورك", deliver(s, push)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        } finally {
            AppSession.locale = "en"
        }
    }
}
