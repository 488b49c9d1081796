/*
 * Checks the rules that ClientResponse applies to server calls, driven through real screens and
 * through direct calls to getRxResponse. The token tests change the token's record in the backend
 * state and the local tokenRefreshtime so that the next call refreshes first. Their results show
 * in prefs, in the token records and in the cached feed. Error paths are checked by the toast
 * text, by no activity being started, and by the answer callback receiving null while the progress
 * dialog is closed. A blacklisted user is expected to end up on the sign-in screen with prefs
 * cleared.
 */
package com.taltadex.kidzoon

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.taltadex.kidzoon.activities.HomeActivity
import com.taltadex.kidzoon.activities.LoginActivity
import com.taltadex.kidzoon.activities.SetUpProfileActivity
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.Constants
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.SocketTimeoutException

/** The rules every server call goes through (netUtils/ClientResponse). */
class NetworkRulesTest : AppTest() {

    /**
     * Opened with the same "flag" extra as in the other test classes.
     */
    private fun home() = open(HomeActivity::class.java, Intent().putExtra("flag", 1))

    @Test
    fun tokenAboutToExpireIsRefreshedThenCallsGoThrough() {
        val me = signIn()
        val old = prefs.getFromPreference(Constants.KEY_TOKEN)!!
        val post = synchronized(state) {
            // The server holds the old token as already expired.
            state.tokens[old]!!.expiresAt = System.currentTimeMillis() - 1000
            state.createPost(me, "public", listOf(), listOf(), "mine", listOf(), "p1")
        }
        // A refresh time only 5 s away makes the app refresh the token before its next call.
        prefs.saveUserDetails(prefs.userDetails.also { it.tokenRefreshtime = System.currentTimeMillis() + 5000 })
        home()
        idleUntil("the upload settings") { prefs.awsSetting != null }
        val new = prefs.getFromPreference(Constants.KEY_TOKEN)
        assertNotEquals(old, new)
        // The old record is marked replaced, and the new token belongs to the same user.
        assertTrue(synchronized(state) { state.tokens[old]!!.replaced && state.tokens[new]!!.userId == me.id })
        // After a refresh, the next refresh time is pushed more than a minute ahead.
        assertTrue(prefs.userDetails.tokenRefreshtime > System.currentTimeMillis() + 60000)
        // the feed's call, made while the refresh ran, waits for it and then goes through too
        idleFor(5000)
        idleUntil("the feed") {
            Single.fromCallable { db.postDao().all().blockingFirst() }.subscribeOn(Schedulers.io()).blockingGet().any { it.id == post.id }
        }
    }

    @Test
    fun unprocessableShowsServersFirstErrorAndScreenStays() {
        val login = open(LoginActivity::class.java)
        idleUntil("the countries") { login.findViewById<TextView>(R.id.tvDialCode).text.isNotEmpty() }
        // no number typed: the screen says so and asks nothing
        login.findViewById<View>(R.id.tvSendCode).performClick()
        idleFor(100)
        assertTrue(texts(login.window.decorView).contains(login.getString(R.string.mobile_required)))
        assertTrue(synchronized(state) { state.otps.isEmpty() })

        login.findViewById<EditText>(R.id.etMobile).setText("55999888")
        login.findViewById<View>(R.id.tvSendCode).performClick()
        idleUntil("the code field") { login.findViewById<View>(R.id.llOtp).visibility == View.VISIBLE }
        login.findViewById<EditText>(R.id.etOtp).setText("123")
        login.findViewById<View>(R.id.tvVerify).performClick()
        // A wrong code gets the server's first error message as a toast, word for word. The user
        // stays signed out and no screen opens.
        idleUntil("the error") { ShadowToast.getTextOfLatestToast() == "The verification code is invalid." }
        assertNull(prefs.userDetails)
        assertNull(shadowOf(login).nextStartedActivity)

        // signed in, the same rule holds
        val taken = user("Taken").username
        signIn()
        val setUp = open(SetUpProfileActivity::class.java)
        setUp.findViewById<EditText>(R.id.etUserName).setText(taken)
        setUp.findViewById<View>(R.id.tvDone).performClick()
        idleUntil("the error") { ShadowToast.getTextOfLatestToast() == "The username has already been taken." }
        assertNull(shadowOf(setUp).nextStartedActivity)
    }

    @Test
    fun timeoutOrRefusedRefreshClosesSpinnerAndAnswersNull() {
        signIn()
        val home = home()
        idleUntil("the upload settings") { prefs.awsSetting != null }
        val got = mutableListOf<String?>()
        val answer = object : APIResponse<String> { override fun onResponse(response: String?) { got += response } }
        // A timeout error must close the progress dialog and still call the answer, with null.
        ClientResponse<String>().getRxResponse(CompositeDisposable(), Single.error(SocketTimeoutException()), home, null, true, answer)
        idleUntil("the timeout's answer") { got.size == 1 && !ShadowDialog.getLatestDialog().isShowing }
        // the token is revoked, so the refresh before the next call is refused (401)
        synchronized(state) { state.tokens[prefs.getFromPreference(Constants.KEY_TOKEN)]!!.revoked = true }
        // Makes a refresh due before the next call, against a token that is now revoked.
        prefs.saveUserDetails(prefs.userDetails.also { it.tokenRefreshtime = System.currentTimeMillis() + 5000 })
        ClientResponse<String>().getRxResponse(CompositeDisposable(), Single.just("sent"), home, null, true, answer)
        idleUntil("the refusal's answer") { got.size == 2 && !ShadowDialog.getLatestDialog().isShowing }
        // Even though the call itself would yield "sent", the refused refresh answers null and the
        // call's value is never delivered.
        assertEquals(listOf(null, null), got)
    }

    @Test
    fun blacklistedUserIsWipedAndSentToSignIn() {
        val me = signIn()
        // The user is flagged on the server before home opens, so home's first calls meet the
        // blacklist.
        synchronized(state) { me.blacklisted = true }
        val home = home()
        idleUntil("sign-in") { shadowOf(home).peekNextStartedActivity() != null }
        next(home, LoginActivity::class.java)
        // Home finishes and sign-in opens, with the stored user and token both cleared.
        assertTrue(home.isFinishing)
        assertNull(prefs.userDetails)
        assertNull(prefs.getFromPreference(Constants.KEY_TOKEN))
    }
}
