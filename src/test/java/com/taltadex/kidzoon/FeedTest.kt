/*
 * Tests the home screen's feed tab and the post screens it opens, under Robolectric against the
 * test backend. Tests seed users, friendships and posts into the shared `state` under its lock,
 * open `HomeActivity`, tap through, and check both the rows on screen and the stored records.
 * Chains of screens are linked by hand: `next` takes up the activity a screen started, and
 * `returnResult` hands a finished screen's result back to its caller. Permission prompts, the
 * camera, cropping, the media store and pull-to-refresh are driven through Robolectric shadows or
 * reflection on private fields. Feed contents are mostly read from the adapter's list through
 * `messages`, newest first.
 */
package com.taltadex.kidzoon

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.taltadex.kidzoon.activities.CameraActivity
import com.taltadex.kidzoon.activities.CreatePostActivity
import com.taltadex.kidzoon.activities.FeedDetailActivity
import com.taltadex.kidzoon.activities.FriendsExceptActivity
import com.taltadex.kidzoon.activities.HomeActivity
import com.taltadex.kidzoon.activities.MyProfileActivity
import com.taltadex.kidzoon.activities.SelectPrivacyActivity
import com.taltadex.kidzoon.activities.SpecificFriendsActivity
import com.taltadex.kidzoon.activities.VideoPlayerActivity
import com.taltadex.kidzoon.activities.YoutubeVideoActivity
import com.taltadex.kidzoon.fragments.FeedsFragment
import com.taltadex.kidzoon.models.Gif
import com.taltadex.kidzoon.models.Media
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.YoutubeHelper
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import stubs.backend.MediaRec
import stubs.backend.PostRec
import stubs.backend.UserRec

/** The feed tab of the home screen, and the post screens it opens, against the backend stand-in. */
class FeedTest : AppTest() {

    private fun home(): HomeActivity = open(HomeActivity::class.java, Intent().putExtra("flag", 1))

    private fun feed(home: HomeActivity): RecyclerView {
        // The feed fragment is attached after the activity starts, so the list isn't looked up
        // until it exists; `findViewById` searches the whole activity's view tree.
        idleUntil("feed tab") { home.supportFragmentManager.fragments.any { it is FeedsFragment } }
        return home.findViewById(R.id.recycler)
    }

    /** The texts of each row on screen, top to bottom. */
    private fun rows(rv: RecyclerView): List<List<String>> {
        // Only attached children are read, so rows scrolled off screen don't appear in the result;
        // the pause lets pending binds finish first.
        idleFor(100)
        return (0 until rv.childCount).map { texts(rv.getChildAt(it)) }
    }

    /** The post messages the feed holds, top to bottom. */
    private fun messages(home: HomeActivity): List<String?> =
        (home.supportFragmentManager.fragments.first { it is FeedsFragment } as FeedsFragment).mAdapter.arrFeeds.map { it.message }

    /**
     * Writes the post straight into the state rather than through the app's screens, with no tags,
     * friends or media.
     */
    private fun post(u: UserRec, text: String, privacy: String = "public") =
        synchronized(state) { state.createPost(u, privacy, listOf(), listOf(), text, listOf(), "l") }

    /** A pull down the list: the widget tells a pull by view animations that Robolectric doesn't end, so its listener is handed the pull. */
    private fun pull(v: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(v) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    @Test
    fun feedShowsPostsThenOlderOnScrollAndNewerOnBannerAndRefresh() {
        val me = signIn()
        val ali = user("Ali")
        synchronized(state) { state.befriend(me, ali) }
        for (n in 1..12) post(ali, "p$n")
        val home = home()
        val rv = feed(home)
        // Posts come newest first in pages of ten, so of p1..p12 the first page holds p12 down to
        // p3.
        idleUntil("first page") { messages(home).size == 10 }
        assertEquals("p12", messages(home).first())
        assertTrue(rows(rv).first().toString(), rows(rv).first().containsAll(listOf("Ali", "p12")))
        // Scrolling far past the end asks for the next page, which brings the remaining two, p2
        // and p1.
        rv.scrollBy(0, 100000)
        idleUntil("older page") { messages(home).size == 12 }
        assertEquals("p1", messages(home).last())
        // The new-post banner is driven by the app's live connection, so p13 is only created after
        // the backend lists this user as online.
        idleUntil("socket") { synchronized(state) { state.online.containsKey(me.id) } }
        post(ali, "p13")
        val banner = home.findViewById<View>(R.id.tvNewPost)
        idleUntil("new-post banner") { banner.visibility == View.VISIBLE }
        banner.performClick()
        // Tapping the banner must both load the newer post on top and hide the banner again.
        idleUntil("newer post") { messages(home).first() == "p13" && banner.visibility == View.GONE }
        post(ali, "p14")
        pull(home.findViewById(R.id.refresh))
        idleUntil("refreshed") { messages(home).first() == "p14" }
        // Fourteen confirms the refresh put p14 on top without repeating any post already held.
        assertEquals(14, messages(home).size)
    }

    private fun row(rv: RecyclerView, i: Int): View {
        // The list is scrolled to the row first, so its holder exists even when it was off screen.
        rv.scrollToPosition(i)
        idleFor(100)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Hands the result the finishing screen set back to the one that started it, as Android does. */
    private fun returnResult(from: Activity, to: Activity) {
        idleUntil("${from.javaClass.simpleName} finished") { from.isFinishing }
        // `from.intent` is the intent the caller started, which the shadow matches to the request
        // code the caller used, so `onActivityResult` gets the right code.
        shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
    }

    /** The user answers the screen's last permission prompt. */
    private fun answerPrompt(a: Activity, allow: Boolean) {
        val asked = shadowOf(a).lastRequestedPermission
        // On allow, the permissions are granted app-wide, so later permission checks pass; on
        // deny, nothing is granted and later checks still fail.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
        // Clearing this private flag lets the activity ask again later, as
        // `videoAllowedAfterTheCameraWasRefused` needs. While the flag is set, Android turns down
        // a new permission request.
        Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.set(a, false)
        // One result per permission asked, all granted or all denied together.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
    }

    /**
     * Granting these up front means the compose screen finds them held and shows no prompt.
     */
    private fun allowMedia() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun compose(home: HomeActivity): CreatePostActivity {
        home.findViewById<View>(R.id.flAddStory).performClick()
        return next(home, CreatePostActivity::class.java)
    }

    /** Types the text, taps share and waits for the screen to close; the post the stand-in then holds. */
    private fun publish(create: CreatePostActivity, text: String): PostRec {
        create.findViewById<EditText>(R.id.etPost).setText(text)
        create.findViewById<View>(R.id.tvShare).performClick()
        idleUntil("published") { create.isFinishing }
        // The newest post is taken as the last of `posts.values`, so this relies on that map
        // keeping insertion order.
        return synchronized(state) { state.posts.values.last() }
    }

    /** Picks a privacy row; the friend pickers are answered by tapping the named friends, then Done. */
    private fun privacy(create: CreatePostActivity, rowId: Int, vararg names: String) {
        create.findViewById<View>(R.id.llVisibility).performClick()
        val select = next(create, SelectPrivacyActivity::class.java)
        select.findViewById<View>(rowId).performClick()
        if (names.isNotEmpty()) {
            // The "except" row leads to `FriendsExceptActivity`, and any other row with names
            // leads to `SpecificFriendsActivity`. Each picker has its own list and tick view ids.
            val (picker, list, tick) = if (rowId == R.id.llExpectFriend) Triple(next(select, FriendsExceptActivity::class.java), R.id.rvFriends, R.id.ivExcept)
                else Triple(next(select, SpecificFriendsActivity::class.java), R.id.recyclerFriends, R.id.ivSelect)
            val rv = picker.findViewById<RecyclerView>(list)
            // The pickers list the signed-in user's friends, and the calling test has befriended
            // exactly two.
            idleUntil("friends listed") { rv.adapter!!.itemCount == 2 }
            // Each name is found by checking rows 0 and 1 for its text, and that row's tick is
            // then tapped. Fetching the row again scrolls to it so the holder is current.
            for (n in names) row(rv, (0 until 2).first { texts(row(rv, it)).contains(n) }).findViewById<View>(tick).performClick()
            picker.findViewById<View>(R.id.tvDone).performClick()
            // Results travel back innermost first: picker to privacy screen here, then privacy
            // screen to compose below.
            returnResult(picker, select)
        }
        returnResult(select, create)
    }

    @Test
    fun textPostWithEachPrivacyIsSeenByTheRightUsers() {
        val me = signIn()
        val ali = user("Ali")
        val bob = user("Bob")
        val zed = user("Zed")
        // Ali and Bob are friends, while Zed only follows, which tells public posts apart from
        // friends-only ones.
        synchronized(state) { state.befriend(me, ali); state.befriend(me, bob); state.follow(zed, me) }
        val home = home()
        feed(home)
        val seen = mutableMapOf<String, List<String?>>()
        for ((text, choice) in listOf("to all" to R.id.llPublic, "to friends" to R.id.llFriend, "to me" to R.id.llOnlyMePrivacy,
                "not Bob" to R.id.llExpectFriend, "Bob only" to R.id.llSpecificFriends)) {
            val create = compose(home)
            // Public is the default, so the first post skips the privacy screen; only the two
            // friend-list choices name Bob.
            if (text != "to all") privacy(create, choice, *(if (text.contains("Bob")) arrayOf("Bob") else arrayOf()))
            val p = publish(create, text)
            // Waiting for each post to top the feed keeps the next compose from starting while the
            // previous publish is still being handled.
            idleUntil("$text in the feed") { messages(home).firstOrNull() == text }
            // Records which of the three other users the state lets see the post.
            seen[text] = listOf(ali, bob, zed).filter { synchronized(state) { state.canSee(it.id, p) } }.map { it.name }
        }
        // A follower sees only the public post, "only me" is seen by nobody, and the two friend
        // lists exclude or include just Bob.
        assertEquals(mapOf("to all" to listOf("Ali", "Bob", "Zed"), "to friends" to listOf("Ali", "Bob"), "to me" to listOf<String>(),
            "not Bob" to listOf("Ali"), "Bob only" to listOf("Bob")), seen)
        // The privacy values stored by the backend, in posting order, one for each choice.
        assertEquals(listOf("public", "friends", "only_me", "friends_except", "specific_friends"),
            synchronized(state) { state.posts.values.filter { it.userId == me.id }.map { it.privacy } })
    }

    @Test
    fun cameraPhotoIsCroppedUploadedAndShownInThePost() {
        signIn()
        val home = home()
        val rv = feed(home)
        // Media is only picked once the app holds its upload settings in `prefs`.
        idleUntil("upload settings") { prefs.awsSetting != null }
        home.findViewById<View>(R.id.llPhoto).performClick()
        val create = next(home, CreatePostActivity::class.java)
        // The photo button opens the compose screen, which asks for permissions at once; allowing
        // them leads on to `CameraActivity`.
        answerPrompt(create, allow = true)
        val camera = next(create, CameraActivity::class.java)
        camera.findViewById<View>(R.id.llCamera).performClick()
        // the device's camera writes a photo into the place the app asked for
        val shot = shadowOf(camera).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        // An 800×400 JPEG is written to the `EXTRA_OUTPUT` uri, and the camera then answers
        // `RESULT_OK` with no data intent. The photo is found only through the uri the app chose.
        camera.contentResolver.openOutputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!
            .use { Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, null)
        returnResult(camera, create)
        // The crop screen opens from the compose screen's result handling and finishes with the
        // cropped file as its output.
        val crop = next(create, UCropActivity::class.java)
        returnResult(crop, create)
        val cropped = File(UCrop.getOutput(shadowOf(crop).resultIntent)!!.path!!)
        // Share is enabled only once the upload is done.
        idleUntil("uploaded") { create.findViewById<View>(R.id.tvShare).isEnabled }
        val media = publish(create, "my photo").media.single()
        assertEquals(listOf("image", "uploads/media/image"), listOf(media.type, media.directory))
        // The bytes served by the backend must equal the cropped file, which shows the crop
        // output, not the raw shot, is what was uploaded.
        assertTrue(URL(backend.serverUrl + "kidzoon/uploads/media/image/" + media.filename).readBytes().contentEquals(cropped.readBytes()))
        idleUntil("post in the feed") { messages(home).firstOrNull() == "my photo" }
        val shown = row(rv, 0)
        // A single image fills the row's image view, and the play icon stays hidden for photos.
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.ivSingleImage).visibility)
        assertEquals(View.GONE, shown.findViewById<View>(R.id.ivPlay).visibility)
    }

    @Test
    fun pickedVideoIsUploadedAndShownInThePost() {
        signIn()
        val home = home()
        val rv = feed(home)
        idleUntil("upload settings") { prefs.awsSetting != null }
        home.findViewById<View>(R.id.llVideo).performClick()
        val create = next(home, CreatePostActivity::class.java)
        answerPrompt(create, allow = true)
        val picker = shadowOf(create).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        val clip = File(create.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 24, 102, 116)) }
        // The retriever shadow reports 5000 ms for this path, and the record's duration comes out
        // as "5", so it is stored in whole seconds.
        ShadowMediaMetadataRetriever.addMetadata(clip.path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
        // The chooser answers with a file uri to the clip.
        shadowOf(create).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(clip)))
        idleUntil("uploaded") { create.findViewById<View>(R.id.tvShare).isEnabled }
        val media = publish(create, "my video").media.single()
        assertEquals(listOf("video", "uploads/media/video", "5", "video/mp4"), listOf(media.type, media.directory, media.duration, media.mimeType))
        // The backend's stored file under the video directory must match the picked clip byte for
        // byte.
        assertTrue(backend.files.get("kidzoon/uploads/media/video/" + media.filename)!!.contentEquals(clip.readBytes()))
        idleUntil("post in the feed") { messages(home).firstOrNull() == "my video" }
        assertEquals(View.VISIBLE, row(rv, 0).findViewById<View>(R.id.ivPlay).visibility)
    }

    @Test
    fun shareWaitsForEveryPhotoUpload() {
        signIn()
        allowMedia()
        val home = home()
        feed(home)
        idleUntil("upload settings") { prefs.awsSetting != null }
        val create = compose(home)
        // Each small JPEG goes through `onSelectImage`, which opens a crop screen; the test waits
        // for each crop screen to finish on its own.
        val crops = (1..2).map { n ->
            val photo = File(create.cacheDir, "p$n.jpg").apply { outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
            create.onSelectImage(photo.path)
            next(create, UCropActivity::class.java).also { idleUntil("cropped") { it.isFinishing } }
        }
        // both photos are added before either upload answers; then the answers are taken one at a time
        crops.forEach { shadowOf(create).receiveResult(it.intent, shadowOf(it).resultCode, shadowOf(it).resultIntent) }
        // Reads the compose screen's private selected-media list, whose entries report `isLoading`
        // while their upload runs.
        @Suppress("UNCHECKED_CAST")
        val media = CreatePostActivity::class.java.getDeclaredField("arrSelectedMedia").apply { isAccessible = true }.get(create) as List<Media>
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 15000
        // Runs the main looper one task at a time until some upload stops loading, or 15 s pass.
        // When the looper is idle it sleeps briefly, because the answers arrive from other
        // threads.
        while (media.all { it.isLoading } && System.currentTimeMillis() < end) if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        // With exactly one upload done, share must still be off; it turns on only when none is
        // loading.
        assertEquals(listOf(1, false), listOf(media.count { it.isLoading }, create.findViewById<View>(R.id.tvShare).isEnabled))
        idleUntil("both uploaded") { create.findViewById<View>(R.id.tvShare).isEnabled && media.none { it.isLoading } }
    }

    @Test
    fun gifFromTheSearchAndYoutubeLinkArePublished() {
        signIn()
        allowMedia()
        val home = home()
        feed(home)
        val create = compose(home)
        // The private GIF list is filled when the screen opens, and holds three results here.
        @Suppress("UNCHECKED_CAST")
        val found = CreatePostActivity::class.java.getDeclaredField("arrGif").apply { isAccessible = true }.get(create) as List<Gif>
        idleUntil("GIFs found") { found.size == 3 }
        create.findViewById<View>(R.id.ivPostGif).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etSearch).setText("dance")
        // Typing in the search box narrows the dialog's list to the one matching GIF.
        idleUntil("only the dance GIF") { dialog.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount == 1 }
        row(dialog.findViewById(R.id.recycler), 0).performClick()
        // Picking a GIF closes the dialog.
        assertFalse(dialog.isShowing)
        create.findViewById<View>(R.id.ivYoutubeLink).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        // The spaces around the link are trimmed, since the stored directory below has none.
        ask.findViewById<EditText>(R.id.etEnterUrl).setText(" https://youtu.be/dQw4w9WgXcQ ")
        ask.findViewById<View>(R.id.btnContinue).performClick()
        assertEquals(2, create.findViewById<RecyclerView>(R.id.rvSelectImage).adapter!!.itemCount)
        val p = publish(create, "fun")
        // A GIF is stored with its URL as the directory, and a YouTube item with the link itself;
        // the order follows the order they were added.
        assertEquals(listOf("gif" to found.single { "dance" in it.url!! }.url, "youtube" to "https://youtu.be/dQw4w9WgXcQ"), p.media.map { it.type to it.directory })
        idleUntil("post in the feed") { messages(home).firstOrNull() == "fun" }
    }

    @Test
    fun linksAddedAfterTheCameraWasRefusedAreRemovedOneByOne() {
        signIn()
        val create = compose(home().also { feed(it) })
        // The camera prompt is refused, yet links can still be added.
        answerPrompt(create, allow = false)
        for (id in listOf("dQw4w9WgXcQ", "9bZkp7q19f0")) {
            create.findViewById<View>(R.id.ivYoutubeLink).performClick()
            ShadowAlertDialog.getLatestAlertDialog().apply { findViewById<EditText>(R.id.etEnterUrl).setText("https://youtu.be/$id") }.findViewById<View>(R.id.btnContinue).performClick()
        }
        val rv = create.findViewById<RecyclerView>(R.id.rvSelectImage)
        // a quick second tap comes before the list is laid out again
        row(rv, 0).findViewById<View>(R.id.ivCancel).apply { performClick(); performClick() }
        // Two quick taps must remove one item, not two, even though the row's position is stale
        // for the second tap.
        assertEquals(1, rv.adapter!!.itemCount)
    }

    @Test
    fun galleryStripEndsWithTheNewestPhoto() {
        signIn()
        allowMedia()
        val photos = (1..12).map { "/sdcard/DCIM/IMG_%02d.jpg".format(it) }
        // the device's media store, oldest first as the app asks
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
                MatrixCursor(columns).apply { for (p in photos) addRow(arrayOf(p)) }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
        })
        val home = home()
        feed(home)
        val create = compose(home)
        @Suppress("UNCHECKED_CAST")
        val strip = CreatePostActivity::class.java.getDeclaredField("arrImagePath").apply { isAccessible = true }.get(create) as List<String>
        // The strip is a `CAMERA` tile followed by the last ten photos, IMG_03 through IMG_12, so
        // the newest photo ends it.
        assertEquals(listOf("CAMERA") + photos.takeLast(10), strip)
    }

    @Test
    fun likeAndUnlikeFromTheFeed() {
        val me = signIn()
        val ali = user("Ali")
        synchronized(state) { state.befriend(me, ali) }
        val p = post(ali, "like me")
        val home = home()
        val rv = feed(home)
        idleUntil("post") { messages(home) == listOf("like me") }
        row(rv, 0).findViewById<View>(R.id.llLike).performClick()
        // The like must reach the post's likes list and also update the row's count text, shown as
        // "1 Likes".
        idleUntil("liked") { synchronized(state) { p.likes == listOf(me.id) } && row(rv, 0).findViewById<TextView>(R.id.tvTotalLikes).text.toString() == "1 Likes" }
        row(rv, 0).findViewById<View>(R.id.llLike).performClick()
        idleUntil("unliked") { synchronized(state) { p.likes.isEmpty() } && row(rv, 0).findViewById<TextView>(R.id.tvTotalLikes).text.toString() == "0 Likes" }
    }

    private fun manage(rv: RecyclerView, action: Int) {
        // The options button opens an alert dialog whose rows are tapped by id.
        row(rv, 0).findViewById<View>(R.id.btn_Options).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(action).performClick()
    }

    @Test
    fun shareThenEditThenDeleteOwnShare() {
        val me = signIn()
        val ali = user("Ali")
        synchronized(state) { state.befriend(me, ali) }
        val original = post(ali, "hello")
        val home = home()
        val rv = feed(home)
        idleUntil("post") { messages(home) == listOf("hello") }
        // The share button opens the compose screen holding the original post.
        row(rv, 0).findViewById<View>(R.id.ivShare).performClick()
        val share = publish(next(home, CreatePostActivity::class.java), "look")
        // The share points back to the original, whose share count goes up to 1.
        assertEquals(listOf(original, 1), listOf(share.sharedFrom, original.shares))
        idleUntil("share in the feed") { messages(home).firstOrNull() == "look" }
        // A shared row shows its own text together with the original author and text.
        assertTrue(texts(row(rv, 0)).containsAll(listOf("look", "Ali", "hello")))

        manage(rv, R.id.llEditPost)
        val edit = next(home, CreatePostActivity::class.java)
        // Editing opens the compose screen filled with the share's text, and the button reads
        // "Edit" instead of share.
        assertEquals(listOf("look", "Edit"), listOf(R.id.etPost, R.id.tvShare).map { edit.findViewById<TextView>(it).text.toString() })
        publish(edit, "look again")
        // The same record is changed in place, so editing adds no new post.
        assertEquals("look again", share.message)
        idleUntil("edited in the feed") { messages(home).firstOrNull() == "look again" }

        manage(rv, R.id.llDeletePost)
        // Deleting removes only the share; the original post stays in the state and in the feed.
        idleUntil("deleted") { synchronized(state) { !state.posts.containsKey(share.id) } && messages(home) == listOf("hello") }
    }

    @Test
    fun theOriginalAuthorOfMyShareOpensTheirProfile() {
        val me = signIn()
        val ali = user("Ali")
        // The share is created directly in the state, on top of a public post by Ali.
        synchronized(state) { state.befriend(me, ali); state.share(me, post(ali, "hello"), "public", listOf(), listOf(), "look", "s") }
        val home = home()
        val rv = feed(home)
        idleUntil("share") { messages(home).firstOrNull() == "look" }
        row(rv, 0).findViewById<View>(R.id.tvSharedPostedBy).performClick()
        val started = shadowOf(home).nextStartedActivity
        // Tapping the original author's name opens `MyProfileActivity` with Ali's id in the `id`
        // extra.
        assertEquals(listOf(MyProfileActivity::class.java.name, ali.id), listOf(started?.component?.className, started?.extras?.get("id")))
    }

    @Test
    fun rowMediaOpenTheirViewers() {
        val me = signIn()
        val thumbs = YoutubeHelper.THUMBNAIL_URL
        // YouTube thumbnails are fetched from the backend during this test, and the old value is
        // put back at the end.
        YoutubeHelper.THUMBNAIL_URL = backend.serverUrl + "vi/"
        fun media(vararg m: MediaRec) = synchronized(state) { state.createPost(me, "public", listOf(), listOf(), "", m.toList(), "l") }
        val grid = media(MediaRec("image", "uploads/media/image", "a.jpg"), MediaRec("image", "uploads/media/image", "b.jpg"))
        media(MediaRec("gif", backend.serverUrl + "tenor/media/1-happy.gif"))
        media(MediaRec("image", "uploads/media/image", "c.jpg"))
        media(MediaRec("youtube", "https://www.youtube.com/watch?v=dQw4w9WgXcQ"))
        media(MediaRec("video", "uploads/media/video", "v.mp4"))
        // The feed is newest first, so row 0 is the video, row 1 YouTube, row 2 image c, row 3 the
        // GIF and row 4 the two-image grid.
        val home = home()
        val rv = feed(home)
        idleUntil("posts") { messages(home).size == 5 }
        row(rv, 0).findViewById<View>(R.id.ivSingleImage).performClick()
        // A video opens the player with `MEDIA_VIDEO_URL` followed by the file name.
        assertEquals(Constants.MEDIA_VIDEO_URL + "v.mp4", next(home, VideoPlayerActivity::class.java).intent.getStringExtra("videoId"))
        row(rv, 1).findViewById<View>(R.id.ivSingleImage).performClick()
        // A YouTube row opens `YoutubeVideoActivity` with the id taken out of the watch URL.
        assertEquals("dQw4w9WgXcQ", shadowOf(home).nextStartedActivity.also { assertEquals(YoutubeVideoActivity::class.java.name, it.component!!.className) }.getStringExtra("videoId"))
        for (i in 2..3) {
            row(rv, i).findViewById<View>(R.id.ivSingleImage).performClick()
            // Single images and GIFs open a popup window rather than a new screen.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.isShowing)
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.dismiss()
        }
        val tiles = row(rv, 4).findViewById<RecyclerView>(R.id.rvMedia)
        idleFor(100)
        // Tapping a grid tile opens `FeedDetailActivity` with the whole post's id in `post_id`.
        tiles.getChildAt(1).performClick()
        assertEquals(grid.id, shadowOf(home).nextStartedActivity.also { assertEquals(FeedDetailActivity::class.java.name, it.component!!.className) }.getIntExtra("post_id", 0))
        YoutubeHelper.THUMBNAIL_URL = thumbs
    }

    @Test
    fun emptyFeedWelcomesAndOffersTheFirstPost() {
        signIn()
        val home = home()
        feed(home)
        idleUntil("empty state") { home.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }
        // With no posts, the empty layout shows the welcome text and a button for the first post.
        assertEquals(home.getString(R.string.welcome_to_kidzoon), home.findViewById<TextView>(R.id.tvNomsg).text.toString())
        home.findViewById<View>(R.id.tvCreateFirstPost).performClick()
        publish(next(home, CreatePostActivity::class.java), "My very first post")
        idleUntil("post in the feed") { messages(home).firstOrNull() == "My very first post" }
        // After the first post, the empty layout is hidden and the list is shown.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.ll_empty, R.id.recycler).map { home.findViewById<View>(it).visibility })
    }

    @Test
    fun textThatIsNoLinkAndBlankShareAreRefused() {
        val me = signIn()
        allowMedia()
        post(me, "mine")
        val home = home()
        val rv = feed(home)
        idleUntil("post") { messages(home) == listOf("mine") }
        val create = compose(home)
        create.findViewById<View>(R.id.ivYoutubeLink).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        ask.findViewById<EditText>(R.id.etEnterUrl).setText("my video")
        ask.findViewById<View>(R.id.btnContinue).performClick()
        // Text that is no link keeps the dialog open and adds nothing.
        assertTrue(ask.isShowing)
        assertEquals(0, create.findViewById<RecyclerView>(R.id.rvSelectImage).adapter!!.itemCount)
        row(rv, 0).findViewById<View>(R.id.ivShare).performClick()
        val share = next(home, CreatePostActivity::class.java)
        share.findViewById<EditText>(R.id.etPost).setText("  ")
        share.findViewById<View>(R.id.tvShare).performClick()
        // A refused share produces no event to wait for, so the test idles a fixed time, then
        // checks that the screen stayed and only "mine" exists.
        idleFor(500)
        assertFalse(share.isFinishing)
        assertEquals(1, synchronized(state) { state.posts.values.count { it.userId == me.id } })
    }

    @Test
    fun videoAllowedAfterTheCameraWasRefused() {
        signIn()
        val create = compose(home().also { feed(it) })
        // The first refusal answers the prompt that came when the screen opened.
        answerPrompt(create, allow = false)
        create.findViewById<View>(R.id.ivPostVideo).performClick()
        // Tapping video asks again, which works only because `answerPrompt` cleared the
        // pending-request flag; this time access is allowed.
        answerPrompt(create, allow = true)
        create.findViewById<View>(R.id.ivPostVideo).performClick()
        // With access now held, the second tap opens the chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(create).nextStartedActivityForResult.intent.action)
    }
}
