/*
 * Drives the post detail screen end to end under Robolectric. Each test seeds users, posts,
 * comments, likes and friendships into the shared state object under its lock. It then opens the
 * screen, either by tapping a feed row on a live home screen or by starting it directly with a
 * post_id extra. It taps views and polls with idleUntil until the stored records and the on-screen
 * texts agree. The helpers build on one another: feed finds the FeedsFragment's list, rows reads
 * the texts of the attached rows, and openFromFeed uses both to tap a row and capture the next
 * activity.
 */
package com.taltadex.kidzoon

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltadex.kidzoon.activities.BlockUserActivity
import com.taltadex.kidzoon.activities.CameraActivity
import com.taltadex.kidzoon.activities.CommentsReplyActivity
import com.taltadex.kidzoon.activities.LikesActivity
import com.taltadex.kidzoon.activities.ReportActivity
import com.taltadex.kidzoon.activities.FeedDetailActivity
import com.taltadex.kidzoon.activities.HomeActivity
import com.taltadex.kidzoon.fragments.FeedsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import stubs.backend.MediaRec
import stubs.backend.PostRec
import stubs.backend.UserRec

/** A post's detail screen, opened from the home screen's feed, against the backend stand-in. */
class PostDetailTest : AppTest() {

    /**
     * Each call starts a fresh HomeActivity, so tests that check the feed after a change on the
     * detail screen keep the returned instance instead of calling this again.
     */
    private fun home(): HomeActivity = open(HomeActivity::class.java, Intent().putExtra("flag", 1))

    private fun feed(home: HomeActivity): RecyclerView {
        // The FeedsFragment may not be attached right after the activity opens, so the wait comes
        // before the lookup. The !! on view fails the test outright if the fragment has no view
        // yet.
        idleUntil("feed tab") { home.supportFragmentManager.fragments.any { it is FeedsFragment } }
        return home.supportFragmentManager.fragments.first { it is FeedsFragment }.view!!.findViewById(R.id.recycler)
    }

    private fun rows(rv: RecyclerView): List<List<String>> {
        // The short idle lets layout settle. Only attached children are read, so the result holds
        // the rows currently laid out, in display order. Callers index into each inner list, for
        // example it[1] for a comment's message.
        idleFor(100)
        return (0 until rv.childCount).map { texts(rv.getChildAt(it)) }
    }

    /** Taps the feed row that shows the text and opens the detail screen it starts. */
    private fun openFromFeed(home: HomeActivity, text: String): FeedDetailActivity {
        val rv = feed(home)
        // The rows are read again after the wait because the list can change between the poll and
        // the tap. The index from rows matches getChildAt because both count the same attached
        // children in the same order.
        idleUntil("feed row '$text'") { rows(rv).any { text in it } }
        rv.getChildAt(rows(rv).indexOfFirst { text in it }).performClick()
        return next(home, FeedDetailActivity::class.java)
    }

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * The two empty lists are the audience lists that whoCanSeeNamesTheAudienceOfEachPrivacy
     * fills: the first lists the excepted friends and the second the specific friends. The last
     * argument is "l" plus the state's next id, so it differs from call to call.
     */
    private fun post(by: UserRec, text: String, privacy: String = "public", media: List<MediaRec> = listOf()): PostRec =
        synchronized(state) { state.createPost(by, privacy, listOf(), listOf(), text, media, "l" + state.nextId()) }

    @Test
    fun detailShowsPostMediaCountsAndLatestCommentsThenLikeAndUnlikeReachTheFeed() {
        val me = signIn()
        val omar = user("Omar")
        synchronized(state) { state.befriend(me, omar) }
        val p = post(omar, "Look at my kite", media = listOf(MediaRec("image", "uploads/media/image", "kite.jpg", ".jpg", "image/jpeg")))
        // Seven comments are seeded so that the detail, which lists only the latest five, shows c3
        // to c7 while the count still reads 7.
        synchronized(state) { for (n in 1..7) state.comment(omar, p, null, "c$n", null, "c$n") }
        val home = home()
        val detail = openFromFeed(home, "Look at my kite")
        idleUntil("post shown") { text(detail, R.id.tvFeedMessage) == "Look at my kite" }
        // The detail's like label is singular even at zero ("0 Like"), while the feed row says "0
        // Likes" (see the last checks), so each screen's wording is asserted separately.
        assertEquals(listOf("Omar", "0 Like", "7 Comments"), listOf(text(detail, R.id.tvPostedBy), text(detail, R.id.tvTotalLikes), text(detail, R.id.tvTotalComments)))
        assertEquals(1, detail.findViewById<RecyclerView>(R.id.rvMedia).adapter!!.itemCount)
        assertEquals(listOf("c3", "c4", "c5", "c6", "c7"), rows(detail.findViewById(R.id.recycler)).map { it[1] })
        detail.findViewById<View>(R.id.btnLikes).performClick()
        // The wait needs both the stored likes list and the label. A first tap adds me.id and a
        // second tap removes it.
        idleUntil("liked") { synchronized(state) { p.likes == listOf(me.id) } && text(detail, R.id.tvTotalLikes) == "1 Like" }
        // feed(home) is looked up again inside the poll, so the count is read from the home screen
        // that is still open beneath the detail. This proves the like reached the feed without
        // reopening it.
        idleUntil("feed count 1") { rows(feed(home)).any { "1 Likes" in it } }
        detail.findViewById<View>(R.id.btnLikes).performClick()
        idleUntil("unliked") { synchronized(state) { p.likes.isEmpty() } && text(detail, R.id.tvTotalLikes) == "0 Like" }
        idleUntil("feed count 0") { rows(feed(home)).any { "0 Likes" in it } }
    }

    private fun comments(detail: FeedDetailActivity) = rows(detail.findViewById(R.id.recycler))

    @Test
    fun textGifAndPhotoCommentsAreStoredAndShown() {
        val me = signIn()
        // Storage permissions are granted up front so the gallery pick and the photo upload later
        // in this test do not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val p = post(me, "My drawing")
        val home = home()
        // The label names these upload settings. The test waits for the home screen to fill
        // prefs.awsSetting before opening the detail, ahead of the photo comment's upload.
        idleUntil("upload settings") { prefs.awsSetting != null }
        val detail = openFromFeed(home, "My drawing")
        idleUntil("post shown") { text(detail, R.id.tvFeedMessage) == "My drawing" }
        // The padded input checks trimming: the stored message must be exactly "nice!".
        detail.findViewById<EditText>(R.id.etComment).setText("  nice!  ")
        detail.findViewById<View>(R.id.btn_send).performClick()
        idleUntil("text stored") { synchronized(state) { state.commentsOf(p.id, null).map { it.message } } == listOf("nice!") }
        idleUntil("count 1") { text(detail, R.id.tvTotalComments) == "1 Comments" }

        detail.findViewById<View>(R.id.btn_gif).performClick()
        // The GIF picker is a dialog, so its list is taken from the latest dialog. It is polled
        // with short idles until the first result row is attached.
        val gifs = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler)
        idleUntil("gifs listed") { idleFor(50); gifs.childCount > 0 }
        gifs.getChildAt(0).performClick()
        idleUntil("gif stored") { synchronized(state) { state.commentsOf(p.id, null).size == 2 } }
        val gif = synchronized(state) { state.commentsOf(p.id, null).last().media!! }
        // A GIF comment stores media of type gif whose directory is a full URL under
        // backend.serverUrl, not an upload path.
        assertEquals(listOf("gif", backend.serverUrl + "tenor/media/1-happy.gif"), listOf(gif.type, gif.directory))

        detail.findViewById<View>(R.id.ivCamera).performClick()
        val camera = next(detail, CameraActivity::class.java)
        camera.findViewById<View>(R.id.llGallery).performClick()
        // The gallery option starts a picker activity. The test answers that started intent itself
        // with RESULT_OK and the URI of a three-byte file in the cache directory.
        val picked = File(detail.cacheDir, "pic.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(camera).receiveResult(shadowOf(camera).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idleUntil("camera done") { camera.isFinishing }
        // Robolectric does not pass a finished activity's result back on its own, so the camera's
        // result code and intent are handed to the detail by hand once the camera is finishing.
        shadowOf(detail).receiveResult(camera.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        idleUntil("photo stored") { synchronized(state) { state.commentsOf(p.id, null).size == 3 } }
        val photo = synchronized(state) { state.commentsOf(p.id, null).last().media!! }
        assertEquals("image", photo.type)
        // Media comments are stored with an empty message, and the three comments keep their send
        // order.
        assertEquals(listOf("nice!", "", ""), synchronized(state) { state.commentsOf(p.id, null).map { it.message } })
        // The uploaded bytes must equal the picked file, stored under the
        // kidzoon/uploads/media/image/ key with the filename the comment recorded.
        assertTrue(backend.files.get("kidzoon/uploads/media/image/" + photo.filename)!!.contentEquals(byteArrayOf(1, 2, 3)))
        idleUntil("three rows, count 3") { comments(detail).size == 3 && text(detail, R.id.tvTotalComments) == "3 Comments" }
        assertEquals("nice!", comments(detail)[0][1])
        val rv = detail.findViewById<RecyclerView>(R.id.recycler)
        // Rows 1 and 2 hold the GIF and photo comments, and each must show its comment image view.
        assertTrue((1..2).all { rv.getChildAt(it).findViewById<View>(R.id.ivComment).visibility == View.VISIBLE })
    }

    @Test
    fun olderCommentsLoadAndACommentsLikeCountFollowsTaps() {
        val me = signIn()
        val omar = user("Omar")
        val p = post(omar, "Old post")
        // Eight comments are seeded. The first load shows five, one tap on viewMore brings the
        // total to eight, and a second tap finds nothing older and hides the link.
        synchronized(state) { state.follow(me, omar); for (n in 1..8) state.comment(omar, p, null, "c$n", null, "c$n") }
        val detail = openFromFeed(home(), "Old post")
        idleUntil("latest five") { comments(detail).size == 5 }
        detail.findViewById<View>(R.id.viewMore).performClick()
        idleUntil("all eight") { detail.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount == 8 }
        detail.findViewById<View>(R.id.viewMore).performClick()
        idleUntil("no older comments left") { detail.findViewById<View>(R.id.viewMore).visibility == View.GONE }
        val rv = detail.findViewById<RecyclerView>(R.id.recycler)
        // The oldest row may not be attached after loading, and findViewHolderForAdapterPosition
        // gives null for rows that are not laid out, so the list is scrolled to the top first.
        rv.scrollToPosition(0); idleFor(100)
        assertEquals("c1", texts(rv.findViewHolderForAdapterPosition(0)!!.itemView)[1])
        val c1 = synchronized(state) { state.commentsOf(p.id, null).first() }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.llLike).performClick()
        // The holder can be rebound while waiting, so the lookups inside the poll use ?. instead
        // of !!. The like toggles both the stored list and the tvLikes text, from "0" to "1" and
        // back.
        idleUntil("comment liked") {
            idleFor(100)
            synchronized(state) { c1.likes == listOf(me.id) } && rv.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.tvLikes)?.text.toString() == "1"
        }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.llLike).performClick()
        idleUntil("comment unliked") {
            idleFor(100)
            synchronized(state) { c1.likes.isEmpty() } && rv.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.tvLikes)?.text.toString() == "0"
        }
    }

    /** Waits for the detail's one comment row to show its reply count, then opens its replies from the row. */
    private fun openReplies(detail: FeedDetailActivity, count: String): CommentsReplyActivity {
        // singleOrNull makes the wait hold only when exactly one comment row is shown. count is
        // the label text, such as "1 Reply".
        idleUntil("comment row") { comments(detail).singleOrNull()?.contains(count) == true }
        detail.findViewById<RecyclerView>(R.id.recycler).getChildAt(0).findViewById<View>(R.id.llReply).performClick()
        return next(detail, CommentsReplyActivity::class.java)
    }

    @Test
    fun aReplyOpensFromTheCommentRowIsStoredAndItsCountComesBack() {
        val me = signIn()
        val omar = user("Omar")
        val p = post(omar, "Question")
        val c = synchronized(state) {
            state.follow(me, omar)
            // The second comment passes the first as its parent, which makes it a reply.
            // commentsOf(p.id, c.id) later reads the replies of c, while commentsOf(p.id, null)
            // reads the top-level comments.
            state.comment(omar, p, null, "what?", null, "c").also { state.comment(omar, p, it, "first reply", null, "r") }
        }
        val detail = openFromFeed(home(), "Question")
        val replies = openReplies(detail, "1 Reply")
        val rv = replies.findViewById<RecyclerView>(R.id.recyclerReply)
        idleUntil("first reply") { rows(rv).map { it[1] } == listOf("first reply") }
        // The reply screen is headed with the author's comment and its text.
        assertTrue(texts(replies.window.decorView).containsAll(listOf("Omar's comment", "what?")))
        replies.findViewById<EditText>(R.id.etCommentReply).setText("my answer")
        replies.findViewById<View>(R.id.btn_send_reply).performClick()
        idleUntil("reply stored") { synchronized(state) { state.commentsOf(p.id, c.id).map { it.message } } == listOf("first reply", "my answer") }
        idleUntil("reply shown") { rows(rv).map { it[1] } == listOf("first reply", "my answer") }
        replies.findViewById<View>(R.id.btnBack).performClick()
        // The back button finishes the reply screen with a result. That result is handed to the
        // detail by hand, after which the row's label must read "2 Reply".
        shadowOf(detail).receiveResult(replies.intent, shadowOf(replies).resultCode, shadowOf(replies).resultIntent)
        idleUntil("count back") { comments(detail).single().contains("2 Reply") }
    }

    @Test
    fun earlierRepliesLoadOnTapUntilNoneAreLeft() {
        val me = signIn()
        val omar = user("Omar")
        val p = post(omar, "Many answers")
        synchronized(state) {
            state.follow(me, omar)
            // Twenty-two replies are seeded. The reply screen first loads the latest 20, one tap
            // adds the earliest two, and the next tap hides the link.
            state.comment(omar, p, null, "what?", null, "c").also { c -> for (n in 1..22) state.comment(omar, p, c, "r$n", null, "r$n") }
        }
        val replies = openReplies(openFromFeed(home(), "Many answers"), "22 Reply")
        val rv = replies.findViewById<RecyclerView>(R.id.recyclerReply)
        val earlier = replies.findViewById<View>(R.id.viewMoreReplies)
        idleUntil("latest 20") { rv.adapter!!.itemCount == 20 }
        earlier.performClick()
        idleUntil("all 22") { rv.adapter!!.itemCount == 22 }
        // Once everything is loaded, replies run oldest first, so the top three rows are r1 to r3.
        assertEquals(listOf("r1", "r2", "r3"), rows(rv).take(3).map { it[1] })
        earlier.performClick()
        idleUntil("link hidden") { earlier.visibility == View.GONE }
    }

    @Test
    fun likesOfAPostListWhoLikedIt() {
        val me = signIn()
        val omar = user("Omar")
        val p = post(omar, "Liked post")
        // Two other users like the post, so the feed row reads "2 Likes". Tapping that count opens
        // LikesActivity, which lists Ali then Bob.
        synchronized(state) { state.befriend(me, omar); state.like(user("Ali"), p, true); state.like(user("Bob"), p, true) }
        val home = home()
        val rv = feed(home)
        idleUntil("row") { rows(rv).any { "2 Likes" in it } }
        // Only one post exists, so child 0 is its feed row.
        rv.getChildAt(0).findViewById<View>(R.id.tvTotalLikes).performClick()
        val likes = next(home, LikesActivity::class.java)
        val list = likes.findViewById<RecyclerView>(R.id.recycler)
        idleUntil("likers") { rows(list).map { it.first() } == listOf("Ali", "Bob") }
    }

    private fun whoCanSee(p: PostRec): List<String> {
        val detail = detailOf(p)
        // The dialog that was latest before the tap is kept so the poll can tell the new
        // who-can-see dialog apart from an older one ShadowDialog still returns. The caller takes
        // the last text of the new dialog as the audience line.
        val before = ShadowDialog.getLatestDialog()
        detail.findViewById<View>(R.id.llPostViewedBy).performClick()
        idleUntil("dialog ${p.privacy}") { ShadowDialog.getLatestDialog().let { it != before && it.isShowing } }
        return texts(ShadowDialog.getLatestDialog().window!!.decorView)
    }

    @Test
    fun whoCanSeeNamesTheAudienceOfEachPrivacy() {
        val me = signIn()
        val friends = listOf("Ali", "Bob", "Cat", "Dan").map { user(it) }
        synchronized(state) { friends.forEach { state.befriend(me, it) } }
        val ids = friends.map { it.id }
        // The first three posts use their privacy as their text. The specific-friends line lists
        // up to three names and folds the rest into a count: two friends give "Ali,Bob", and four
        // give "Ali,Bob,Cat, and 1 others".
        val shown = listOf("public", "friends", "only_me").map { whoCanSee(post(me, it, it)).last() } +
            whoCanSee(synchronized(state) { state.createPost(me, "friends_except", ids.take(2), listOf(), "except", listOf(), "e") }).last() +
            whoCanSee(synchronized(state) { state.createPost(me, "specific_friends", listOf(), ids.take(2), "two", listOf(), "s2") }).last() +
            whoCanSee(synchronized(state) { state.createPost(me, "specific_friends", listOf(), ids, "four", listOf(), "s4") }).last()
        assertEquals(listOf("Anyone on or off KidZoon", "Your friends on KidZoon", "Only me", "Friends except: Ali,Bob", "Ali,Bob",
            "Ali,Bob,Cat, and 1 others"), shown)
    }

    @Test
    fun commentsStayOnTheScreenWhenThePostIsLikedAfterCommenting() {
        signIn()
        val p = post(user("Omar"), "Kite")
        val detail = detailOf(p)
        detail.findViewById<EditText>(R.id.etComment).setText("wow")
        detail.findViewById<View>(R.id.btn_send).performClick()
        idleUntil("count 1") { text(detail, R.id.tvTotalComments) == "1 Comments" }
        // Liking the post after commenting must leave the comment list intact. The second comment
        // must then appear after the first, and the count must go from 1 to 2.
        detail.findViewById<View>(R.id.btnLikes).performClick()
        idleUntil("liked") { synchronized(state) { p.likes.size == 1 } }
        detail.findViewById<EditText>(R.id.etComment).setText("again")
        detail.findViewById<View>(R.id.btn_send).performClick()
        idleUntil("count 2") { text(detail, R.id.tvTotalComments) == "2 Comments" }
        assertEquals(listOf("wow", "again"), comments(detail).map { it[1] })
    }

    private fun options(detail: FeedDetailActivity): AlertDialog {
        // The options menu is read from ShadowAlertDialog right after the tap, with no wait, and
        // each call opens a new menu.
        detail.findViewById<View>(R.id.btn_Options).performClick()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Taps the reason of that name in the list, once the list shows it. */
    private fun pick(rv: RecyclerView, reason: String) {
        idleUntil("reason $reason") { rows(rv).any { reason in it } }
        // The reason list is read again after the wait, for the same reason as in openFromFeed,
        // and a short idle follows the tap so the selection lands before the caller acts.
        rv.getChildAt(rows(rv).indexOfFirst { reason in it }).performClick()
        idleFor(100)
    }

    private fun detailOf(p: PostRec): FeedDetailActivity {
        // This opens the detail directly by post_id, skipping the feed. The wait on the message
        // shows that the post has loaded.
        val detail = open(FeedDetailActivity::class.java, Intent(RuntimeEnvironment.getApplication(), FeedDetailActivity::class.java).putExtra("post_id", p.id))
        idleUntil("post") { text(detail, R.id.tvFeedMessage) == p.message }
        return detail
    }

    @Test
    fun aReportWithAReasonIsStoredAndTheOptionIsNoLongerOffered() {
        val me = signIn()
        val p = post(user("Omar"), "Rude post")
        val detail = detailOf(p)
        // The report option is shown before reporting. It must be gone after the report screen's
        // result is handed back to the detail.
        assertEquals(View.VISIBLE, options(detail).findViewById<View>(R.id.llReport).visibility)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.llReport).performClick()
        val report = next(detail, ReportActivity::class.java)
        pick(report.findViewById(R.id.recycler), "Spam")
        report.findViewById<View>(R.id.tvSubmit).performClick()
        idleUntil("report stored") { synchronized(state) { p.reports == listOf(me.id) } }
        idleUntil("report closed") { report.isFinishing }
        shadowOf(detail).receiveResult(report.intent, shadowOf(report).resultCode, shadowOf(report).resultIntent)
        assertEquals(View.GONE, options(detail).findViewById<View>(R.id.llReport).visibility)
    }

    @Test
    fun blockingTheAuthorWithAReasonAndRemarkRemovesTheirPostsFromTheFeed() {
        val me = signIn()
        val omar = user("Omar")
        val ali = user("Ali")
        synchronized(state) { state.befriend(me, omar); state.befriend(me, ali) }
        // Three posts are made by two friends. After Omar is blocked, only Ali's post may remain
        // in the feed of the same home screen.
        post(ali, "Ali post"); post(omar, "Omar one"); post(omar, "Omar two")
        val home = home()
        val detail = openFromFeed(home, "Omar two")
        idleUntil("post") { text(detail, R.id.tvFeedMessage) == "Omar two" }
        options(detail).findViewById<View>(R.id.llBlockUser).performClick()
        val block = next(detail, BlockUserActivity::class.java)
        // BlockUserActivity keeps a dialog showing until its reasons load. The reason picker is
        // opened only after that dialog closes.
        idleUntil("reasons loaded") { !ShadowDialog.getLatestDialog().isShowing }
        block.findViewById<View>(R.id.ivBlockOption).performClick()
        pick(ShadowDialog.getLatestDialog().findViewById(R.id.rvBlockrecycler), "Other")
        assertEquals("Other", text(block, R.id.tvReason))
        block.findViewById<EditText>(R.id.etEnterProblem).setText("He is mean")
        block.findViewById<View>(R.id.tvBlockDone).performClick()
        // Done opens a confirmation dialog, and the block is sent only through its confirm button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick()
        // Picking "Other" with the remark is stored as reportId 4 together with the remark text.
        idleUntil("blocked") { synchronized(state) { state.blocks.any { it.userId == me.id && it.blockedId == omar.id && it.reportId == 4 && it.remarks == "He is mean" } } }
        idleUntil("Omar's posts gone from the feed") { feed(home).adapter!!.itemCount == 1 && "Ali post" in rows(feed(home)).single() }
    }

    /**
     * This polls the window's texts every 50 ms until the message appears, which also catches
     * messages added to the decor view such as snackbars.
     */
    private fun snack(a: Activity, message: String) = idleUntil("'$message' shown") { idleFor(50); message in texts(a.window.decorView) }

    @Test
    fun blankCommentAndMissingReasonOrRemarkAreRefused() {
        signIn()
        val p = post(user("Omar"), "Rude post")
        val detail = detailOf(p)
        // A comment of only spaces must be refused, so the comment list stays empty.
        detail.findViewById<EditText>(R.id.etComment).setText("   ")
        detail.findViewById<View>(R.id.btn_send).performClick()
        assertEquals(0, detail.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)
        options(detail).findViewById<View>(R.id.llReport).performClick()
        val report = next(detail, ReportActivity::class.java)
        // Submitting with no reason and then with "Other" but no remark each gives its own
        // message, and the block screen refuses Done without a reason.
        report.findViewById<View>(R.id.tvSubmit).performClick()
        snack(report, "Please select a reason.")
        pick(report.findViewById(R.id.recycler), "Other")
        report.findViewById<View>(R.id.tvSubmit).performClick()
        snack(report, "Please write a remark.")
        options(detail).findViewById<View>(R.id.llBlockUser).performClick()
        val block = next(detail, BlockUserActivity::class.java)
        block.findViewById<View>(R.id.tvBlockDone).performClick()
        snack(block, "Please select a reason.")
        // After a further 500 ms, neither screen may have closed, and no report, block or comment
        // may have been stored.
        idleFor(500)
        assertTrue(!report.isFinishing && !block.isFinishing && synchronized(state) { p.reports.isEmpty() && state.blocks.none { it.blockedId == p.userId } && state.commentsOf(p.id, null).isEmpty() })
    }

    @Test
    fun aPostNoLongerVisibleClosesTheDetailWithTheServersReason() {
        signIn()
        // The post is an only_me post by another user. Opening its detail by id must close the
        // screen and show the server's reason in a toast.
        val p = post(user("Omar"), "Secret", "only_me")
        val detail = open(FeedDetailActivity::class.java, Intent(RuntimeEnvironment.getApplication(), FeedDetailActivity::class.java).putExtra("post_id", p.id))
        idleUntil("closed") { detail.isFinishing }
        assertEquals("This post is no longer available.", ShadowToast.getTextOfLatestToast())
    }
}
