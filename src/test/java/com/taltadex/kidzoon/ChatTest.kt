/*
 * Drives the chat screens end to end under Robolectric, on top of AppTest's shared backend and
 * helpers. Each test seeds the backend state with users, friendships, messages or files, works the
 * app through HomeActivity or ChatDetailActivity with clicks, typed text and synthetic touches,
 * and then uses idleUntil to wait until both the screen and the backend state reach the expected
 * shape. Some messages go in through the real HTTP API (sendAs) and some straight into state
 * (message). Each access to state here is made inside synchronized(state), as AppTest does.
 */
package com.taltadex.kidzoon

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.SystemClock
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.taltadex.kidzoon.activities.CameraActivity
import com.taltadex.kidzoon.activities.ChatDetailActivity
import com.taltadex.kidzoon.activities.HomeActivity
import com.taltadex.kidzoon.fragments.ChatFragment
import com.taltadex.kidzoon.utils.AppUtils
import io.reactivex.plugins.RxJavaPlugins
import java.io.File
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.backend.UserRec

/** The chat screens, from the home screen's chat tab, against the backend stand-in. */
class ChatTest : AppTest() {

    /** A signed-in user and a friend of theirs. */
    private fun friends(): Pair<UserRec, UserRec> {
        val me = signIn()
        val omar = user("Omar")
        // Friendship is set up before any screen opens;
        // refusedSendAndUnfriendShowTheReasonAndKeepTheChat shows that sending needs it.
        synchronized(state) { state.befriend(me, omar) }
        return me to omar
    }

    /** The friend's own device sends a message through the API, as that app would. */
    private fun sendAs(from: UserRec, to: UserRec, text: String) {
        // A token of the sender's own is issued, because the one saved by signIn belongs to the
        // signed-in user and the API takes the bearer token as the author.
        val token = synchronized(state) { state.issueToken(from).token }
        val c = URL(backend.serverUrl + "api/chats/${to.id}/messages").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // A form body: URLEncoder turns "are you there?" into "are+you+there%3F", so spaces and
        // the question mark survive.
        c.outputStream.use { it.write(("message=" + URLEncoder.encode(text, "UTF-8") + "&local_id=x").toByteArray()) }
        // Reading responseCode sends the request; checking for 200 here makes a refused post fail
        // at once instead of as a later timeout.
        assertEquals(200, c.responseCode)
    }

    private fun home(): HomeActivity = open(HomeActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java).putExtra("flag", 1))

    private fun chatList(home: HomeActivity): RecyclerView {
        // The chat fragment is attached after the tab click has been handled, so the wait comes
        // before first(), which would throw if it were not there yet.
        idleUntil("chat tab") { home.supportFragmentManager.fragments.any { it is ChatFragment } }
        return home.supportFragmentManager.fragments.first { it is ChatFragment }.view!!.findViewById(R.id.recycler)
    }

    private fun rows(rv: RecyclerView): List<List<String>> {
        // Lets pending layout and binding run first. childCount counts only the row views laid out
        // now, so rows scrolled out of sight are left out.
        idleFor(100)
        return (0 until rv.childCount).map { texts(rv.getChildAt(it)) }
    }

    @Test
    fun chatTabListsConversationsWithLastMessageAndUnreadCount() {
        val (me, omar) = friends()
        sendAs(omar, me, "hello")
        sendAs(omar, me, "are you there?")
        val home = home()
        home.findViewById<View>(R.id.llChat).performClick()
        val rv = chatList(home)
        idleUntil("chat row") { rv.adapter?.itemCount == 1 }
        val row = rows(rv).single()
        // Omar's two messages should give one row with his name, the newer text and an unread
        // count of "2".
        assertTrue(row.toString(), row.containsAll(listOf("Omar", "are you there?", "2")))
    }

    /** Opens the conversation with the given friend from the chat tab, as a user taps its row. */
    private fun openChat(home: HomeActivity, name: String): ChatDetailActivity {
        home.findViewById<View>(R.id.llChat).performClick()
        val rv = chatList(home)
        idleUntil("row of $name") { rows(rv).any { name in it } }
        // The row index comes from the same child order that rows() walked, so it points at the
        // child holding the name.
        rv.getChildAt(rows(rv).indexOfFirst { name in it }).performClick()
        return next(home, ChatDetailActivity::class.java)
    }

    /** A finger put down on the view and moved by dy (or to x), then lifted. */
    private fun drag(v: View, dy: Float, x: Float = 100f) {
        // Event times are t, t+10, t+20 and t+30 ms.
        val t = SystemClock.uptimeMillis()
        for ((i, a) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
            // The down event is at x = 1, the rest at x. Because of minOf(i, 2), y runs 100,
            // 100+dy/2, 100+dy, 100+dy; for dy = 300 that is 100, 250, 400, 400.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, a, if (i == 0) 1f else x, 100f + minOf(i, 2) * dy / 2, 0))
    }

    /**
     * Written straight into state, not over HTTP, so the app only learns of it when it fetches.
     */
    private fun message(from: UserRec, to: UserRec, text: String) =
        synchronized(state) { state.send(from, to, text, null, null, null, null, null, null, null, null, "l") }

    @Test
    fun conversationShowsNewestPageThenOlderOnDragAndNewerOnReopen() {
        val (me, omar) = friends()
        // Odd numbers come from Omar and even ones from the user, giving m1..m25 in order.
        for (n in 1..25) message(if (n % 2 == 0) me else omar, if (n % 2 == 0) omar else me, "m$n")
        val home = home()
        var chat = openChat(home, "Omar")
        idleUntil("newest page") { chat.chatAdapter.itemCount == 20 }
        // A newest page of 20 out of 25 holds m6..m25, so the top row reads m6.
        assertEquals("m6", rows(chat.findViewById(R.id.rvChat)).first().first())
        // A 300 px downward drag at the top of the list should fetch the rest, bringing the count
        // to 25 with m1 on top.
        drag(chat.findViewById(R.id.rvChat), 300f)
        idleUntil("older page") { chat.chatAdapter.itemCount == 25 }
        assertEquals("m1", rows(chat.findViewById(R.id.rvChat)).first().first())
        chat.finish()
        message(omar, me, "m26")
        chat = openChat(home, "Omar")
        // 26 is the 25 messages already seen plus m26, sent while the screen was closed.
        idleUntil("cached and newer") { chat.chatAdapter.itemCount == 26 }
    }

    @Test
    fun textSentIsStoredAndAnswerArrivesLiveAndIsMarkedRead() {
        val me = signIn()
        val omar = user("Omar")
        val bob = user("Bob")
        synchronized(state) { state.befriend(me, omar); state.befriend(me, bob) }
        val home = home()
        // Live delivery is awaited only after the backend lists this user as online.
        idleUntil("socket connected") { synchronized(state) { state.online.containsKey(me.id) } }
        val chat = openChat(home, "Omar")
        chat.findViewById<EditText>(R.id.etMessage).setText("hi Omar")
        chat.findViewById<View>(R.id.btn_send_message).performClick()
        idleUntil("message stored") { synchronized(state) { state.conversation(me.id, omar.id).map { it.message } } == listOf("hi Omar") }
        sendAs(omar, me, "hi Sara")
        sendAs(bob, me, "psst")
        val rv = chat.findViewById<RecyclerView>(R.id.rvChat)
        idleUntil("answer shown and read") {
            rows(rv).map { it.first() } == listOf("hi Omar", "hi Sara") &&
                synchronized(state) { state.conversation(me.id, omar.id).last().readAt != null }
        }
        assertEquals(null, synchronized(state) { state.conversation(me.id, bob.id).single().readAt })
    }

    private fun toolbarMenu(chat: ChatDetailActivity): Menu {
        idleFor(100)
        return chat.findViewById<Toolbar>(R.id.toolbar).menu
    }

    private fun confirm() {
        idleFor(100)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun chatMenuBlocksUnblocksAndUnfriends() {
        val (me, omar) = friends()
        val home = home()
        val chat = openChat(home, "Omar")
        // Reporting is expected to block Omar; the menu then swaps report_ for unblock.
        toolbarMenu(chat).performIdentifierAction(R.id.report_, 0)
        confirm()
        idleUntil("menu offers unblock") { toolbarMenu(chat).let { it.findItem(R.id.unblock) != null && it.findItem(R.id.report_) == null } }
        assertTrue(synchronized(state) { state.iBlocked(me.id, omar.id) })
        chat.findViewById<EditText>(R.id.etMessage).setText("hi")
        chat.findViewById<View>(R.id.btn_send_message).performClick()
        confirm()
        idleUntil("unblocked, menu offers unfriend") {
            synchronized(state) { !state.blocked(me.id, omar.id) } && toolbarMenu(chat).findItem(R.id.unfriend) != null
        }
        assertTrue(synchronized(state) { state.conversation(me.id, omar.id).isEmpty() })
        toolbarMenu(chat).performIdentifierAction(R.id.unfriend, 0)
        // Unfriending should close the chat screen and remove the friendship on the server, and
        // then the tab's row.
        idleUntil("unfriended and closed") { chat.isFinishing && synchronized(state) { !state.areFriends(me.id, omar.id) } }
        idleUntil("row gone") { chatList(home).adapter!!.itemCount == 0 }
    }

    @Test
    fun openingAChatWithUnreadMessagesMarksThemReadAndClearsTheCount() {
        val (me, omar) = friends()
        message(omar, me, "one"); message(omar, me, "two")
        val home = home()
        home.findViewById<View>(R.id.llChat).performClick()
        idleUntil("count 2") { rows(chatList(home)).singleOrNull()?.last() == "2" }
        val chat = openChat(home, "Omar")
        idleUntil("read on the server") { synchronized(state) { state.conversation(me.id, omar.id).all { it.readAt != null } } }
        chat.finish()
        // texts() skips views that are not visible. Once the count is hidden, the row's last text
        // is the newest message, "two".
        idleUntil("count cleared") { rows(chatList(home)).single().last() == "two" }
    }

    /** Hands the result the finishing screen set back to the one that started it, as Android does. */
    private fun returnResult(from: Activity, to: Activity) {
        idleUntil("${from.javaClass.simpleName} finished") { from.isFinishing }
        // The finishing activity's own intent serves as the request, and its result code and data
        // are handed back to the waiting screen.
        shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
    }

    @Test
    fun imageFromGalleryAndVoiceClipAreUploadedAndSent() {
        val (me, omar) = friends()
        // These are the three permissions that PermissionUtility.checkAudioPermission asks for, so
        // its check answers true and no request dialog appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val chat = openChat(home(), "Omar")
        chat.findViewById<EditText>(R.id.etMessage).setText("look")
        // The text goes first, which is why the image is expected as message 2 and the voice clip
        // as message 3.
        chat.findViewById<View>(R.id.btn_send_message).performClick()
        chat.findViewById<View>(R.id.ivImage).performClick()
        val camera = next(chat, CameraActivity::class.java)
        camera.findViewById<View>(R.id.llGallery).performClick()
        val picked = File(chat.cacheDir, "cat.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // The gallery pick that CameraActivity started is answered with a file URI, just as a
        // picker app would answer it.
        shadowOf(camera).receiveResult(shadowOf(camera).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        returnResult(camera, chat)
        idleUntil("image sent") { synchronized(state) { state.conversation(me.id, omar.id).size == 2 } }
        val image = synchronized(state) { state.conversation(me.id, omar.id).last() }
        assertEquals(listOf("image", ""), listOf(image.mediaType, image.message))
        // The uploaded bytes are looked up under the upload folder plus the filename the server
        // stored.
        assertTrue(backend.files.get("kidzoon/uploads/media/image/" + image.filename)!!.contentEquals(byteArrayOf(1, 2, 3, 4)))

        chat.findViewById<View>(R.id.ivMic).performClick()
        // The recorder is a private field, so reflection is used to reach it.
        val recorder = ChatDetailActivity::class.java.getDeclaredField("mediaRecorder").apply { isAccessible = true }.get(chat) as MediaRecorder
        // The shadow recorder writes no file, so the test writes the bytes and registers a 3000 ms
        // duration for that path.
        File(shadowOf(recorder).outputPath).writeBytes(byteArrayOf(5, 6, 7))
        ShadowMediaMetadataRetriever.addMetadata(shadowOf(recorder).outputPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSend).performClick()
        idleUntil("voice sent") { synchronized(state) { state.conversation(me.id, omar.id).size == 3 } }
        val voice = synchronized(state) { state.conversation(me.id, omar.id).last() }
        assertEquals(listOf("audio", ""), listOf(voice.mediaType, voice.message))
        assertTrue(backend.files.get("kidzoon/uploads/media/audio/" + voice.filename)!!.contentEquals(byteArrayOf(5, 6, 7)))
    }

    /** The download manager's part: fetches the request's file to its destination and says it is done. */
    private fun completeDownload(name: String) {
        val app = RuntimeEnvironment.getApplication()
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Searches request ids 0 to 9 for the one whose URI ends in the given name; first() throws
        // if none matches.
        val id = (0L..9L).first { dm.getRequest(it)?.let { r -> shadowOf(r).uri.lastPathSegment == name } == true }
        val request = shadowOf(dm.getRequest(id))
        // Fetches the file from the backend over HTTP and writes it to the request's destination,
        // making its folders first.
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(URL(request.uri.toString()).readBytes())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // The broadcast must come after the status change, so that the app's completion handling
        // reads a successful download.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idleFor(100)
    }

    @Test
    fun receivedImageAndVoiceClipDownloadThenShowAndPlay() {
        val (me, omar) = friends()
        backend.files.put("kidzoon/uploads/media/image/pic.jpg", byteArrayOf(9, 9))
        backend.files.put("kidzoon/uploads/media/audio/clip.mp3", byteArrayOf(8, 8))
        synchronized(state) {
            state.send(omar, me, "", "image", "uploads/media/image", "pic.jpg", ".jpg", "image/jpeg", null, "pic.jpg", "2", "a")
            state.send(omar, me, "", "audio", "uploads/media/audio", "clip.mp3", ".mp3", "audio/mpeg", "4", "clip.mp3", "2", "b")
        }
        val chat = openChat(home(), "Omar")
        val rv = chat.findViewById<RecyclerView>(R.id.rvChat)
        idleUntil("two rows") { rows(rv).size == 2 }
        // The view holder is looked up again on each call, since a rebind can replace the row's
        // views.
        fun row(i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView
        row(0).findViewById<View>(R.id.ivReceiverImageDownload).performClick()
        row(1).findViewById<View>(R.id.ivReceiverDownloadAudio).performClick()
        completeDownload("clip.mp3")
        completeDownload("pic.jpg")
        idleUntil("both downloaded") {
            idleFor(100)
            // A downloaded image hides its download icon, and a downloaded clip shows its play
            // button.
            row(0).findViewById<View>(R.id.ivReceiverImageDownload).visibility == View.GONE &&
                row(1).findViewById<View>(R.id.ivReceiverPlayAudio).visibility == View.VISIBLE
        }
        row(0).findViewById<View>(R.id.ivReceiverImage).performClick()
        // latestPopupWindow is the last PopupWindow the app showed; PhotoFullPopupWindow shows
        // itself as soon as it is made.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == true)

        val clip = AppUtils.getDownloadedAudioFile(chat, "clip.mp3")
        assertTrue(clip.readBytes().contentEquals(byteArrayOf(8, 8)))
        // Gives the file a duration of 4000 ms and a preparation delay of 0, so playback starts
        // without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.path), ShadowMediaPlayer.MediaInfo(4000, 0))
        row(1).findViewById<View>(R.id.ivReceiverPlayAudio).performClick()
        val player = chat.chatAdapter.mediaPlayer!!
        assertTrue(player.isPlaying)
        val bar = row(1).findViewById<SeekBar>(R.id.seekbarReceiver)
        // Drags the seek bar from x = 1 to half its width.
        drag(bar, 0f, bar.width / 2f)
        idleFor(100)
        // Half of the 4000 ms clip is 2000 ms, and 500 ms either side is accepted.
        assertTrue("seeks to the middle, at ${player.currentPosition}", player.currentPosition in 1500..2500)
    }

    @Test
    fun blankMessageIsNotSent() {
        val (me, omar) = friends()
        val chat = openChat(home(), "Omar")
        chat.findViewById<EditText>(R.id.etMessage).setText("   ")
        chat.findViewById<View>(R.id.btn_send_message).performClick()
        idleFor(500)
        // A message of three spaces counts as blank: nothing is added locally and nothing is
        // stored.
        assertEquals(0, chat.chatAdapter.itemCount)
        assertTrue(synchronized(state) { state.conversation(me.id, omar.id).isEmpty() })
    }

    @Test
    fun refusedSendAndUnfriendShowTheReasonAndKeepTheChat() {
        val (me, omar) = friends()
        val chat = openChat(home(), "Omar")
        // The friendship ends on the server after the chat has opened, so the app still shows the
        // chat while both actions are refused.
        synchronized(state) { state.unfriend(omar, me) }
        chat.findViewById<EditText>(R.id.etMessage).setText("hi")
        chat.findViewById<View>(R.id.btn_send_message).performClick()
        idleUntil("send refused") { ShadowToast.getTextOfLatestToast() == "You can only message your friends." }
        toolbarMenu(chat).performIdentifierAction(R.id.unfriend, 0)
        idleUntil("unfriend refused") { ShadowToast.getTextOfLatestToast() == "You are not friends." }
        // Both refusals show the server's reason, and the screen stays open with nothing stored.
        assertTrue(!chat.isFinishing && synchronized(state) { state.conversation(me.id, omar.id).isEmpty() })
    }

    @Test
    fun chatOpenedFromAPushBeforeTheChatTabLoadsItsHistory() {
        val (me, omar) = friends()
        message(omar, me, "are you there?")
        val crashes = mutableListOf<Throwable>()
        // Rx errors that reach the global handler are collected instead of thrown; reset() in
        // finally restores the default for later tests.
        RxJavaPlugins.setErrorHandler { crashes += it }
        try {
            // Opened straight from an intent with the friend's extras, as a push would open it, so
            // the chat tab has never loaded; the Serializable cast picks that putExtra overload.
            val chat = open(ChatDetailActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity::class.java)
                .putExtra("friend_id", omar.id as Serializable).putExtra("friend_name", "Omar"))
            idleUntil("history") { rows(chat.findViewById(R.id.rvChat)).map { it.first() } == listOf("are you there?") }
            assertEquals(listOf<Throwable>(), crashes)
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun backingOutOfTheRecordingDialogStopsTheMicrophone() {
        signIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val chat = open(ChatDetailActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity::class.java)
            .putExtra("friend_id", user("Omar").id as Serializable).putExtra("friend_name", "Omar"))
        chat.findViewById<View>(R.id.ivMic).performClick()
        val recorder = ChatDetailActivity::class.java.getDeclaredField("mediaRecorder").apply { isAccessible = true }.get(chat) as MediaRecorder
        // Backing out of the recording dialog is expected to leave the recorder released.
        ShadowDialog.getLatestDialog().onBackPressed()
        idleFor(100)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)
    }
}
