/*
 * Tests another user's profile screen and the own profile tab, plus the friend request, search,
 * username and block list screens, with Robolectric against the in-process backend `state`. Each
 * test seeds `state` inside synchronized(state), opens a screen and acts through clicks,
 * `confirm`, `pull` and `row`. It then polls with idleUntil until both the server side and the
 * views show the result. Tests that expect changes made in `state` to appear on a profile that is
 * already open start it through homeThenProfile.
 */
package com.taltadex.kidzoon

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.taltadex.kidzoon.Room.DbMethods.MessageMethods
import com.taltadex.kidzoon.activities.BlockedListActivity
import com.taltadex.kidzoon.activities.FriendRequestActivity
import com.taltadex.kidzoon.activities.HomeActivity
import com.taltadex.kidzoon.activities.MyProfileActivity
import com.taltadex.kidzoon.activities.PhotoGalleryActivity
import com.taltadex.kidzoon.activities.SearchActivity
import com.taltadex.kidzoon.activities.UserActivity
import com.taltadex.kidzoon.fragments.ProfileFragment
import com.taltadex.kidzoon.models.Message
import com.taltadex.kidzoon.utils.AppSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import stubs.backend.MediaRec
import stubs.backend.UserRec

/** Another user's profile (MyProfileActivity) and the own profile tab (ProfileFragment). */
class PeopleTest : AppTest() {

    /**
     * Waits until the name field shows u's name, which marks the profile as loaded.
     */
    private fun profile(u: UserRec): MyProfileActivity {
        val a = open(MyProfileActivity::class.java, Intent().putExtra("id", u.id))
        idleUntil("profile of ${u.name}") { text(a, R.id.tvProfileName) == u.name }
        return a
    }

    /**
     * The root must be an Activity or a View; anything else fails the cast.
     */
    private fun text(root: Any, id: Int): String =
        (if (root is Activity) root.findViewById<TextView>(id) else (root as View).findViewById<TextView>(id)).text.toString()

    /**
     * Presses the confirm button of the most recent AlertDialog, the step after actions that ask
     * first: add friend, follow, unfollow and unfriend.
     */
    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.btnConfirm).performClick()

    /**
     * Returns -1 while no adapter is attached, so a wait for 0 rows can't pass before the list is
     * set up.
     */
    private fun rows(rv: RecyclerView) = rv.adapter?.itemCount ?: -1

    /** The row at i, laid out as the screen would draw it. */
    private fun row(rv: RecyclerView, i: Int): View {
        // Scrolling and idling 100 ms lets the list bind the holder; a position past the adapter's
        // end leaves it null and the !! throws.
        rv.scrollToPosition(i)
        idleFor(100)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** A pull down the list: the widget tells a pull by view animations that Robolectric doesn't end, so its listener is handed the pull. */
    private fun pull(v: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(v) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** Home running (its socket carries the live relation events), then the profile. */
    private fun homeThenProfile(u: UserRec): MyProfileActivity {
        open(HomeActivity::class.java, Intent().putExtra("flag", 1))
        // Waits until the socket is connected, so that events sent after this reach the screen.
        idleUntil("socket") { AppSession.mSocket?.connected() == true }
        return profile(u)
    }

    @Test
    fun profileShowsCountsLevelTimelineVideosAndPhotos() {
        signIn()
        // The other user has level 4, shown below as "Level 4".
        val bob = user("Bob", level = 4)
        val cat = user("Cat")
        synchronized(state) {
            // Gives the profile's user one friend, one follower and no followings, plus a post
            // with one image and one video.
            state.befriend(bob, cat); state.follow(cat, bob)
            state.createPost(bob, "public", listOf(), listOf(), "Hello from Bob", listOf(
                MediaRec("image", "uploads/media/image", "a.jpg"), MediaRec("video", "uploads/media/video", "v.mp4", order = 1)), "l1")
        }
        val a = profile(bob)
        // Reads the friends, followers and following counts, then the level text.
        assertEquals(listOf("1", "1", "0", "Level 4"), listOf(R.id.tvFriends, R.id.tvFollowers, R.id.tvFollowing, R.id.tvProfileLevel).map { text(a, it) })
        // With no relation yet, the green button offers a friend request.
        assertEquals("Add friend", text(a, R.id.tvGreen))
        val tab = a.findViewById<View>(R.id.profile_container)
        // The idleFor inside the condition gives the timeline time between checks.
        idleUntil("timeline") { idleFor(50); texts(tab).contains("Hello from Bob") }
        // A post made after the first load.
        synchronized(state) { state.createPost(bob, "public", listOf(), listOf(), "Newer from Bob", listOf(), "l2") }
        pull(tab.findViewById(R.id.refresh))
        idleUntil("newer post on a pull") { rows(tab.findViewById(R.id.recycler)) == 2 }
        // After the pull, the newer post sits at position 1.
        assertTrue(texts(row(tab.findViewById(R.id.recycler), 1)).contains("Newer from Bob"))
        // A second pull with nothing new: the test waits for load_more to hide, and the count
        // stays at 2, so nothing is added twice.
        pull(tab.findViewById(R.id.refresh))
        idleUntil("second pull answered") { tab.findViewById<View>(R.id.load_more).visibility == View.GONE }
        assertEquals(2, rows(tab.findViewById(R.id.recycler)))

        // The video tab lists just the one video post, drawn with a play icon.
        a.findViewById<View>(R.id.llVideo).performClick()
        idleUntil("videos") { rows(tab.findViewById(R.id.recycler)) == 1 }
        assertEquals(View.VISIBLE, row(tab.findViewById(R.id.recycler), 0).findViewById<View>(R.id.ivPlay).visibility)

        a.findViewById<View>(R.id.llPhotos).performClick()
        idleUntil("photos") { rows(tab.findViewById(R.id.recycler)) == 1 }
        // Tapping the only photo opens the gallery with one page.
        row(tab.findViewById(R.id.recycler), 0).performClick()
        val gallery = next(a, PhotoGalleryActivity::class.java)
        assertEquals(1, gallery.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
    }

    @Test
    fun timelinePagesAgainAfterARefusedPage() {
        signIn()
        val bob = user("Bob")
        // 11 posts, one more than the first page of 10.
        synchronized(state) { for (n in 1..11) state.createPost(bob, "public", listOf(), listOf(), "p$n", listOf(), "l$n") }
        val rv = profile(bob).findViewById<View>(R.id.profile_container).findViewById<RecyclerView>(R.id.recycler)
        idleUntil("first page") { rows(rv) == 10 }
        // With the user gone, the next page request is refused with a toast.
        synchronized(state) { state.users.remove(bob.id) }
        rv.scrollBy(0, 100000)
        idleUntil("page refused") { ShadowToast.getTextOfLatestToast() == "This user does not exist." }
        synchronized(state) { state.users[bob.id] = bob }
        // Scrolls back up 10 px, then to the end again, so the list asks for the page once more;
        // 11 rows show that the refusal didn't stop paging.
        rv.scrollBy(0, -10); rv.scrollBy(0, 100000)
        idleUntil("older page") { rows(rv) == 11 }
    }

    @Test
    fun friendRequestSentCancelledDeclinedAndAcceptedLive() {
        val me = signIn()
        val bob = user("Bob")
        val a = homeThenProfile(bob)
        // The green button plus confirm sends a request, and its label turns to Cancel.
        a.findViewById<View>(R.id.llGreen).performClick()
        confirm()
        idleUntil("request sent") { synchronized(state) { state.invited(me.id, bob.id) } && text(a, R.id.tvGreen) == "Cancel" }
        // Cancelling takes no confirmation.
        a.findViewById<View>(R.id.llGreen).performClick()
        idleUntil("request cancelled") { synchronized(state) { !state.invited(me.id, bob.id) } && text(a, R.id.tvGreen) == "Add friend" }

        // Bob's invitation shows at once; declining it reaches him
        synchronized(state) { state.sendRequest(bob, me) }
        // The invitation made in `state` shows while the screen is open, together with the grey
        // decline button.
        idleUntil("invitation shown") { text(a, R.id.tvGreen) == "Accept" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.llGrey).visibility)
        // Declining removes the invitation on the server.
        a.findViewById<View>(R.id.llGrey).performClick()
        idleUntil("declined") { synchronized(state) { !state.invited(bob.id, me.id) } && text(a, R.id.tvGreen) == "Add friend" }

        // my new request, accepted by Bob, turns the profile into a friend's
        a.findViewById<View>(R.id.llGreen).performClick()
        confirm()
        idleUntil("request sent again") { synchronized(state) { state.invited(me.id, bob.id) } }
        // Accepted on the other side; the label turns to Unfriend without reopening the screen.
        synchronized(state) { state.acceptRequest(bob, me) }
        idleUntil("accepted live") { text(a, R.id.tvGreen) == "Unfriend" }
    }

    @Test
    fun invitationAcceptedFromTheProfile() {
        val me = signIn()
        val bob = user("Bob")
        synchronized(state) { state.sendRequest(bob, me) }
        val a = profile(bob)
        // The profile is opened after the invitation, so the green button reads Accept.
        assertEquals("Accept", text(a, R.id.tvGreen))
        a.findViewById<View>(R.id.llGreen).performClick()
        // Accepting needs no confirmation; both the friend count and the label change.
        idleUntil("friends") { synchronized(state) { state.areFriends(me.id, bob.id) } && listOf(text(a, R.id.tvFriends), text(a, R.id.tvGreen)) == listOf("1", "Unfriend") }
        // The signed-in user's cached details now count one friend.
        assertEquals(1, prefs.userDetails!!.data!!.friends)
    }

    @Test
    fun followUnfollowThenUnfriendClearsTheChat() {
        val me = signIn()
        val bob = user("Bob")
        synchronized(state) { state.befriend(me, bob) }
        // A message from the other user, placed in the local chat store.
        MessageMethods.insertMessage(db, Message().apply { id = 7; senderId = bob.id; receiverId = me.id; message = "hi"; createdAt = "2024-01-01 10:00:00" })
        idleUntil("message stored") { db.messageDao().all(me.id, bob.id).blockingFirst().size == 1 }
        val a = profile(bob)
        // The red button plus confirm follows; the followers count and the label change with it.
        a.findViewById<View>(R.id.llRed).performClick()
        confirm()
        idleUntil("following") { synchronized(state) { state.follows(me.id, bob.id) } && listOf(text(a, R.id.tvFollowers), text(a, R.id.tvRed)) == listOf("1", "Unfollow") }
        a.findViewById<View>(R.id.llRed).performClick()
        confirm()
        idleUntil("unfollowed") { synchronized(state) { !state.follows(me.id, bob.id) } && listOf(text(a, R.id.tvFollowers), text(a, R.id.tvRed)) == listOf("0", "Follow") }

        // The green button, here Unfriend, plus confirm ends the friendship and closes the screen.
        a.findViewById<View>(R.id.llGreen).performClick()
        confirm()
        idleUntil("unfriended") { a.isFinishing }
        assertFalse(synchronized(state) { state.areFriends(me.id, bob.id) })
        // Unfriending also deletes the local chat messages between the two users.
        idleUntil("chat cleared") { db.messageDao().all(me.id, bob.id).blockingFirst().isEmpty() }
    }

    @Test
    fun closedProfileTakesNoMoreLiveEvents() {
        signIn()
        val bob = user("Bob")
        // Built through the controller so the test can run it through destroy.
        val c = Robolectric.buildActivity(MyProfileActivity::class.java, Intent().putExtra("id", bob.id)).setup()
        idleUntil("profile") { text(c.get(), R.id.tvProfileName) == "Bob" }
        c.pause().stop().destroy()
        // sendBroadcastSync delivers on the calling thread, so the check right after it sees any
        // receiver still registered; the count stays at 0.
        LocalBroadcastManager.getInstance(c.get()).sendBroadcastSync(Intent("userFollowers").putExtra("data", "{\"user_id\":${bob.id},\"followers\":5}"))
        assertEquals("0", text(c.get(), R.id.tvFollowers))
    }

    @Test
    fun ownFollowersCountFollowsLive() {
        val me = signIn()
        val bob = user("Bob")
        // Opens the signed-in user's own id.
        val a = homeThenProfile(me)
        assertEquals("0", text(a, R.id.tvFollowers))
        synchronized(state) { state.follow(bob, me) }
        idleUntil("follower counted") { text(a, R.id.tvFollowers) == "1" }
    }

    @Test
    fun friendListPagesSearchesAndRefreshes() {
        val me = signIn()
        val bob = user("Bob")
        val kids = (1..24).map { user("Kid%02d".format(it)) }
        // The profile's user has 25 friends, the signed-in user and 24 kids, and kids[0] as the
        // one follower.
        synchronized(state) { state.befriend(me, bob); kids.forEach { state.befriend(bob, it) }; state.follow(kids[0], bob) }
        val a = profile(bob)
        a.findViewById<View>(R.id.llFriend).performClick()
        val list = a.dialogView
        val rv = list.findViewById<RecyclerView>(R.id.recycler)
        // Page 1 holds 20 of them.
        idleUntil("page 1") { rows(rv) == 20 }
        assertEquals("Friends", text(list, R.id.tvDialogTitle))
        // Binding row 19, the last one loaded, makes the dialog fetch the other 5.
        row(rv, 19)
        idleUntil("page 2") { rows(rv) == 25 }
        pull(list.findViewById(R.id.refresh))
        // A pull empties the list at once, before the first page comes back.
        assertEquals(0, rows(rv))
        idleUntil("refreshed") { rows(rv) == 20 }

        list.findViewById<EditText>(R.id.etSearch).setText("kid2")
        // Matches Kid20 to Kid24 whatever the case, 5 rows; Kid02 doesn't contain "kid2".
        idleUntil("search") { rows(rv) == 5 }
        list.findViewById<EditText>(R.id.etSearch).setText("nobody")
        // No match shows the empty state with its message.
        idleUntil("nothing found") { list.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }
        assertEquals("No friends found.", text(list, R.id.tvNomsg))
        list.findViewById<View>(R.id.tvCancel).performClick()

        a.findViewById<View>(R.id.llFollower).performClick()
        val followers = a.dialogView.findViewById<RecyclerView>(R.id.recycler)
        // The one follower gives one row; tapping it starts a screen with that user's id.
        idleUntil("followers") { rows(followers) == 1 }
        row(followers, 0).performClick()
        assertEquals(kids[0].id, shadowOf(a).nextStartedActivity.getIntExtra("id", 0))
    }

    @Test
    fun profileTabShowsOwnCountsListsAndDrawer() {
        val me = signIn()
        val bob = user("Bob")
        synchronized(state) {
            // One friend and one follower for the signed-in user, and one photo post with no text.
            state.befriend(me, bob); state.follow(bob, me)
            state.createPost(me, "public", listOf(), listOf(), "", listOf(MediaRec("image", "uploads/media/image", "p.jpg")), "l1")
        }
        // The own profile is the tab behind llProfile in HomeActivity.
        val home = open(HomeActivity::class.java, Intent().putExtra("flag", 1))
        home.findViewById<View>(R.id.llProfile).performClick()
        idleUntil("profile tab") { home.supportFragmentManager.fragments.any { it is ProfileFragment } }
        val fragment = home.supportFragmentManager.fragments.first { it is ProfileFragment } as ProfileFragment
        val v = fragment.view!!
        // Waits on the friends count, then checks the name, followers, following and level.
        idleUntil("own profile") { text(v, R.id.tvFriends) == "1" }
        assertEquals(listOf("Sara", "1", "0", "Level 3"), listOf(R.id.tvProfileName, R.id.tvFollowers, R.id.tvFollowing, R.id.tvProfileLevel).map { text(v, it) })
        v.findViewById<View>(R.id.llPhotos).performClick()
        idleUntil("photos") { rows(v.findViewById<View>(R.id.profile_container).findViewById(R.id.recycler)) == 1 }

        v.findViewById<View>(R.id.llFriend).performClick()
        val rv = fragment.dialogView.findViewById<RecyclerView>(R.id.recycler)
        idleUntil("friends") { rows(rv) == 1 }
        fragment.dialogView.findViewById<EditText>(R.id.etSearch).setText("zz")
        // Gives the search a second to run before the wait for an empty list.
        idleFor(1000)
        idleUntil("searched") { rows(rv) == 0 }
        fragment.dialog.dismiss()

        // The menu button shows a dialog whose friend request entry opens FriendRequestActivity.
        v.findViewById<View>(R.id.ivMenu).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.llFriendRequest).performClick()
        next(home, FriendRequestActivity::class.java)
    }

    /** Requests from 22 kids, the requests screen open on its first page of 20. */
    private fun requestsFromKids(me: UserRec): Triple<FriendRequestActivity, RecyclerView, List<UserRec>> {
        // 22 requests, so the second page holds 2.
        val kids = (1..22).map { user("Kid%02d".format(it)) }
        synchronized(state) { kids.forEach { state.sendRequest(it, me) } }
        val a = open(FriendRequestActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recycler)
        idleUntil("page 1") { rows(rv) == 20 }
        return Triple(a, rv, kids)
    }

    @Test
    fun friendRequestsAcceptRejectPageAndAnswerFromProfile() {
        val me = signIn()
        val (a, rv) = requestsFromKids(me)
        // Binding row 19 of 20 fetches the last 2.
        row(rv, 19)
        idleUntil("page 2") { rows(rv) == 22 }

        // The name on the first request, used below to check who became a friend.
        val first = text(row(rv, 0), R.id.tvFriendName)
        // Accept on row 0: the row goes, the server has exactly that user as the only friend, and
        // the cached details count one friend.
        row(rv, 0).findViewById<View>(R.id.tvAccept).performClick()
        idleUntil("accepted") { rows(rv) == 21 }
        assertEquals(first, synchronized(state) { state.users[state.friendsOf(me.id).single()]!!.name })
        assertEquals(1, prefs.userDetails!!.data!!.friends)
        // Reject on the new row 0: the row goes, 20 requests to the user remain, and no friend is
        // added.
        row(rv, 0).findViewById<View>(R.id.tvReject).performClick()
        idleUntil("rejected") { rows(rv) == 20 }
        assertEquals(20, synchronized(state) { state.friendRequests.count { it.toId == me.id } })
        assertEquals(1, synchronized(state) { state.friendsOf(me.id).size })

        // declined on the sender's profile, the row goes on return
        row(rv, 0).performClick()
        // Tapping a row opens the sender's profile, where the grey button reads Decline.
        val p = next(a, MyProfileActivity::class.java)
        idleUntil("profile") { text(p, R.id.tvGrey) == "Decline" }
        p.findViewById<View>(R.id.llGrey).performClick()
        idleUntil("declined") { synchronized(state) { state.friendRequests.count { it.toId == me.id } == 19 } }
        p.onBackPressed()
        // The profile's result code and intent are handed to the requests screen, as a return from
        // the profile would do, and the screen drops the declined row.
        shadowOf(a).receiveResult(p.intent, shadowOf(p).resultCode, shadowOf(p).resultIntent)
        assertEquals(19, rows(rv))
    }

    @Test
    fun requestsStayListedWhenALaterPageComesBackEmpty() {
        val me = signIn()
        val (a, rv, kids) = requestsFromKids(me)
        // two accepted on another device: the total shrinks to 20 and page 2 comes back empty
        synchronized(state) { kids.take(2).forEach { state.acceptRequest(me, it) } }
        row(rv, 19)
        // Reads the private totalCount by reflection; it turns 20 once page 2's answer arrives.
        idleUntil("page 2") { FriendRequestActivity::class.java.getDeclaredField("totalCount").apply { isAccessible = true }.getInt(a) == 20 }
        // The 20 rows already shown stay, and the empty state stays hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_empty).visibility)
    }

    @Test
    fun searchByNameAndByVoice() {
        signIn()
        // names no other test gives, as the stand-in lives for the whole run
        val tag = "q${synchronized(state) { state.nextId() }}x"
        val bob = user("${tag}Bo"); user("${tag}Bob"); user("${tag}Carl")
        // Granted before the screen opens so voice search can start; the last search test runs
        // without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = open(SearchActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recycler)
        val et = a.findViewById<EditText>(R.id.etSearch)
        // The lower-case query matches the tagged Bo and Bob users but not Carl: 2 rows.
        et.setText("${tag}bo")
        idleFor(1000)
        idleUntil("found") { rows(rv) == 2 }
        // Row 0 is the tagged Bo user, whose id goes in the extra.
        row(rv, 0).performClick()
        assertEquals(bob.id, shadowOf(a).nextStartedActivity.getIntExtra("id", 0))
        // An empty query clears the list.
        et.setText("")
        idleFor(1000)
        assertEquals(0, rows(rv))

        val mic = a.findViewById<View>(R.id.ivMic)
        val t = SystemClock.uptimeMillis()
        // A press and a release on the mic, 500 ms apart, start listening.
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // The recognizer returns two candidates; the first goes into the search field and is
        // searched like typed text, giving 1 row.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("${tag}carl", "karl")) })
        assertEquals("${tag}carl", et.text.toString())
        idleFor(1000)
        idleUntil("voice search") { rows(rv) == 1 }
    }

    @Test
    fun searchWithNothingFoundClearsTheEarlierResults() {
        signIn()
        val tag = "q${synchronized(state) { state.nextId() }}x"
        user("${tag}Bo")
        val a = open(SearchActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recycler)
        val et = a.findViewById<EditText>(R.id.etSearch)
        et.setText("${tag}bo")
        idleFor(1000)
        idleUntil("found") { rows(rv) == 1 }
        val found = row(rv, 0)
        // A query that matches no one.
        et.setText("${tag}zz")
        idleFor(1000)
        idleUntil("nothing found") { a.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }
        // The earlier row is no longer in the adapter.
        assertEquals(0, rows(rv))
        // the earlier result, tapped before the list is laid out again, is passed over
        found.performClick()
    }

    @Test
    fun voiceSearchWithoutTheAudioPermissionOpensTheAppSettings() {
        signIn()
        // The audio permission is not granted here.
        val c = Robolectric.buildActivity(SearchActivity::class.java).setup()
        val a = c.get()
        assertFalse(a.isFinishing)
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).nextStartedActivity.action)
        val t = SystemClock.uptimeMillis()
        // Pressing the mic without the permission opens this app's settings page and finishes the
        // screen, starting nothing else.
        a.findViewById<View>(R.id.ivMic).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(a.isFinishing)
        c.pause().stop().destroy()
        // Destroying the screen also destroys its speech recognizer.
        assertTrue(shadowOf(a.mSpeechRecognizer).isDestroyed)
    }

    @Test
    fun usernameIsCheckedThenSavedOnce() {
        val me = signIn()
        // Another user already holds "taken".
        user("Taken").also { synchronized(state) { it.username = "taken" } }
        // The signed-in user has no username, on the server or in the cached details, so the field
        // stays editable.
        synchronized(state) { me.username = null }
        prefs.saveUserDetails(prefs.userDetails!!.also { it.data!!.username = null })
        val a = open(UserActivity::class.java)
        val et = a.findViewById<EditText>(R.id.etUserId)
        val save = a.findViewById<View>(R.id.tvSaveId)
        // Differs from the held name only in case, yet is reported taken, and save is disabled.
        et.setText("Taken")
        idleFor(1000)
        idleUntil("taken") { a.findViewById<View>(R.id.ivError).visibility == View.VISIBLE }
        assertFalse(save.isEnabled)

        // a name the server would take, but not of the allowed letters
        et.setText("sara k")
        idleFor(1000)
        idleUntil("checked") { save.isEnabled }
        // After the check passes, save is enabled, and pressing it shows the screen's own error.
        save.performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvUserNameError).visibility)

        // Letters and an underscore pass both checks; saving closes the screen and stores the name
        // on the server and in the cached details.
        et.setText("sara_k")
        idleFor(1000)
        idleUntil("available") { save.isEnabled && a.findViewById<View>(R.id.ivError).visibility != View.VISIBLE }
        save.performClick()
        idleUntil("saved") { a.isFinishing }
        assertEquals("sara_k", synchronized(state) { me.username })
        assertEquals("sara_k", prefs.userDetails!!.data!!.username)
        // Reopened with a username set, the field is disabled and the save button is gone.
        val again = open(UserActivity::class.java)
        assertFalse(again.findViewById<View>(R.id.etUserId).isEnabled)
        assertEquals(View.GONE, again.findViewById<View>(R.id.tvSaveId).visibility)
    }

    @Test
    fun blockedUsersAreListedAndUnblocked() {
        val me = signIn()
        val bob = user("Bob")
        val cat = user("Cat")
        // Two users blocked by the signed-in user.
        synchronized(state) { state.block(me, bob, 2, ""); state.block(me, cat, null, "") }
        val a = open(BlockedListActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recycler)
        idleUntil("blocked") { rows(rv) == 2 }
        // Row 0 is the first user blocked.
        assertEquals("Bob", text(row(rv, 0), R.id.tvBlockedName))
        // Unblocking removes the row and the block on the server.
        row(rv, 0).findViewById<View>(R.id.tvUnblock).performClick()
        idleUntil("unblocked") { rows(rv) == 1 }
        assertFalse(synchronized(state) { state.iBlocked(me.id, bob.id) })
        row(rv, 0).findViewById<View>(R.id.tvUnblock).performClick()
        // Once the last one is unblocked, the empty state shows and no block by the user remains.
        idleUntil("none left") { a.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }
        assertTrue(synchronized(state) { state.blocks.none { it.userId == me.id } })
    }
}
