/*
 * Drives each screen the drawer leads to under Robolectric, against a backend whose data lives in
 * the shared `state` object. Each test signs in and seeds that state under its lock. It then opens
 * one activity, taps its widgets and waits with `idleUntil` for a named condition. Finally it
 * checks both what the screen shows and what the state or the stored `prefs` now hold. Every read
 * and write of `state` is wrapped in `synchronized(state)`, since the same objects are touched by
 * whatever answers the app's requests.
 */
package com.taltadex.kidzoon

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltadex.kidzoon.activities.ChangePasswordActivity
import com.taltadex.kidzoon.activities.FollowRequestActivity
import com.taltadex.kidzoon.activities.NotificationSettingActivity
import com.taltadex.kidzoon.activities.PrivacySettingActivity
import com.taltadex.kidzoon.activities.ProfileInformationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The drawer's screens, each opened as the drawer opens it. */
class DrawerScreensTest : AppTest() {

    /**
     * `idleFor(100)` comes first so the adapter's latest change is bound before the holder is
     * looked up; the `!!` fails the test at once if row i isn't attached.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        idleFor(100)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun followRequestsOfAPrivateAccountAreAcceptedAndRejected() {
        val me = signIn()
        val bob = user("Bob")
        val cat = user("Cat")
        // Setting privacy to "friends" before the two follows turns them into pending requests
        // rather than follows. This is why the screen lists two rows, with Bob's first as the
        // assert below expects.
        synchronized(state) { me.privacy = "friends"; state.follow(bob, me); state.follow(cat, me) }
        val a = open(FollowRequestActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recycler)
        idleUntil("requests") { rv.adapter!!.itemCount == 2 }
        assertEquals("Bob", row(rv, 0).findViewById<TextView>(R.id.tvFriendName).text.toString())
        // Accepting Bob removes his row, so Cat's request moves up to row 0 for the reject that
        // follows.
        row(rv, 0).findViewById<View>(R.id.tvAccept).performClick()
        idleUntil("accepted") { rv.adapter!!.itemCount == 1 }
        assertTrue(synchronized(state) { state.follows(bob.id, me.id) })
        row(rv, 0).findViewById<View>(R.id.tvReject).performClick()
        // Once the last request is handled, the list is empty and the empty-state layout is shown.
        idleUntil("rejected") { a.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }
        // A reject must leave neither a follow from Cat nor any request still addressed to the
        // signed-in user.
        assertFalse(synchronized(state) { state.follows(cat.id, me.id) || state.followRequests.any { it.toId == me.id } })
    }

    @Test
    fun profileInformationSavesTheName() {
        val me = signIn()
        val a = open(ProfileInformationActivity::class.java)
        // The signed-in account's date of birth is shown as yyyy-MM-dd, which here reads
        // 2012-01-01.
        assertEquals("2012-01-01", a.findViewById<TextView>(R.id.tvDob).text.toString())
        a.findViewById<EditText>(R.id.etName).setText("Sara Q")
        a.findViewById<View>(R.id.tvSave).performClick()
        // The screen finishes after the save, so once it is finishing both the account in `state`
        // and the cached user details in `prefs` must carry the new name.
        idleUntil("saved") { a.isFinishing }
        assertEquals("Sara Q", synchronized(state) { me.name })
        assertEquals("Sara Q", prefs.userDetails!!.data!!.name)
    }

    @Test
    fun privacySettingIsSaved() {
        val me = signIn()
        val a = open(PrivacySettingActivity::class.java)
        // The signed-in account starts out public.
        assertTrue(a.findViewById<RadioButton>(R.id.rbPublic).isChecked)
        a.findViewById<View>(R.id.llFriend).performClick()
        // The friends button shows as checked after the change, and only then are the state and
        // `prefs` read.
        idleUntil("saved") { a.findViewById<RadioButton>(R.id.rbFriends).isChecked }
        assertEquals("friends", synchronized(state) { me.privacy })
        assertEquals("friends", prefs.userDetails!!.data!!.privacy)
    }

    @Test
    fun passwordIsSetForAnAccountMadeByCode() {
        val me = signIn()
        // The account came from `signIn`, not from the sign-up screen, so only a new password and
        // its confirmation are typed; no current one is asked for.
        val a = open(ChangePasswordActivity::class.java)
        a.findViewById<EditText>(R.id.etNewPassword).setText("secret22")
        a.findViewById<EditText>(R.id.etConfirmPassword).setText("secret22")
        a.findViewById<View>(R.id.tvSave).performClick()
        idleUntil("changed") { a.isFinishing }
        assertEquals("secret22", synchronized(state) { me.password })
    }

    @Test
    fun notificationKindIsSwitchedOff() {
        val me = signIn()
        val a = open(NotificationSettingActivity::class.java)
        val list = a.findViewById<LinearLayout>(R.id.llSettings)
        // The setting rows are added to the layout after loading, six in all, so the test waits
        // for the count before reading the first.
        idleUntil("settings") { list.childCount == 6 }
        val first = list.getChildAt(0)
        assertEquals("Likes on my posts", first.findViewById<TextView>(R.id.tvSettingName).text.toString())
        first.findViewById<CompoundButton>(R.id.switchSetting).performClick()
        // Switching off the first row, the likes setting, must put the key `likePost` into the
        // user's `notificationsOff`.
        idleUntil("switched off") { synchronized(state) { "likePost" in me.notificationsOff } }
    }
}
