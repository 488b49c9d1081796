/*
 * Drives the start screen and a new user's onboarding under Robolectric: each test opens
 * SplashActivity, runs the looper with idleFor or idleUntil, and uses next to check which activity
 * the previous one started. Fields the backend reads, such as state.androidVersion, are changed
 * only inside synchronized(state), the same lock the backend takes while it answers a request.
 */
package com.taltadex.kidzoon

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import com.taltadex.kidzoon.activities.HomeActivity
import com.taltadex.kidzoon.activities.LoginActivity
import com.taltadex.kidzoon.activities.SelectGenderActivity
import com.taltadex.kidzoon.activities.SetUpProfileActivity
import com.taltadex.kidzoon.activities.SplashActivity
import com.taltadex.kidzoon.activities.WhatsYourNameActivity
import com.taltadex.kidzoon.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The start screen's routes and a new user's sign-in and onboarding. */
class StartTest : AppTest() {

    /**
     * If the id is not in the current layout, this throws a NullPointerException instead of
     * failing an assertion.
     */
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    /**
     * Once the update dialog shows, the splash must start nothing, even after 3.5 s, which is as
     * long as the other tests wait for a route.
     */
    @Test
    fun newerVersionBlocksStartWithUpdateDialog() {
        signIn()
        synchronized(state) { state.androidVersion = "1.7" }
        try {
            val splash = open(SplashActivity::class.java)
            idleUntil("the update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
            val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
            // The message is passed as the assertion text, so a failure shows the dialog's real
            // wording.
            assertTrue(message, message.contains("1.7"))
            idleFor(3500)
            assertNull(shadowOf(splash).nextStartedActivity)
        } finally {
            // Puts back 1.0 so that later tests in the same process start without the update
            // dialog.
            synchronized(state) { state.androidVersion = "1.0" }
        }
    }

    /**
     * Read as a decimal, 1.10 is 1.1, and 1.6.1 is not a number at all, so both raise the dialog
     * only if versions are compared part by part.
     */
    @Test
    fun versionsCompareByPartsNotAsDecimals() {
        signIn()
        try {
            for (v in listOf("1.10", "1.6.1")) {
                synchronized(state) { state.androidVersion = v }
                open(SplashActivity::class.java)
                // The check looks for v in the message because the previous pass's dialog stays
                // the latest one until the new splash shows its own.
                idleUntil("the update dialog for $v") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.contains(v) } == true }
            }
        } finally {
            synchronized(state) { state.androidVersion = "1.0" }
        }
    }

    @Test
    fun unreachableServerStartsAsOffline() {
        signIn()
        // Nothing listens on port 1 of localhost, so requests are refused at once and the
        // signed-in user must still reach Home.
        Constants.SERVER_URL = "http://localhost:1/"
        val splash = open(SplashActivity::class.java)
        // Each poll moves the clock on by 500 ms, so the splash's timers keep running while the
        // test waits.
        idleUntil("the next screen") { idleFor(500); shadowOf(splash).peekNextStartedActivity() != null }
        next(splash, HomeActivity::class.java)
    }

    @Test
    fun startRoutesByStoredUserOnlineAndOffline() {
        signIn()
        val splash = open(SplashActivity::class.java)
        idleUntil("the settings") { prefs.appSetting != null }
        idleFor(3000)
        next(splash, HomeActivity::class.java)

        prefs.clearUserDetails()
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active NetworkInfo makes ConnectivityManager report no connection, and with no
        // stored user the splash must go to Login.
        shadowOf(cm).setActiveNetworkInfo(null)
        val offline = open(SplashActivity::class.java)
        idleFor(3000)
        next(offline, LoginActivity::class.java)
    }

    @Test
    fun newUserSignsInOnboardsAndNextStartGoesHome() {
        val splash = open(SplashActivity::class.java)
        idleFor(3500)
        val login = next(splash, LoginActivity::class.java)
        idleUntil("the countries") { login.findViewById<android.widget.TextView>(R.id.tvDialCode).text.isNotEmpty() }
        type(login, R.id.etMobile, "55123456")
        click(login, R.id.tvSendCode)
        idleUntil("the code field") { login.findViewById<View>(R.id.llOtp).visibility == View.VISIBLE }
        // The code comes from the backend's state rather than an SMS; the last entry is the one
        // just requested, as long as the map keeps insertion order.
        type(login, R.id.etOtp, synchronized(state) { state.otps.values.last().code })
        click(login, R.id.tvVerify)
        val gender = next(waitStart(login), SelectGenderActivity::class.java)
        click(gender, R.id.llMale)
        click(gender, R.id.tvNext)
        val name = next(waitStart(gender), WhatsYourNameActivity::class.java)
        type(name, R.id.etName, "Omar")
        click(name, R.id.tvDob)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2013, 4, 7); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idleFor(10)
        click(name, R.id.tvNext)
        val setUp = next(waitStart(name), SetUpProfileActivity::class.java)
        type(setUp, R.id.etUserName, "omar_k")
        click(setUp, R.id.tvDone)
        next(waitStart(setUp), HomeActivity::class.java)
        synchronized(state) {
            val u = state.users.values.last()
            // The backend sets isReturner to 1 at profile setup, and this is what sends the next
            // start straight to Home.
            assertEquals(listOf("male", "Omar", "2013-05-07", "omar_k", 1), listOf(u.gender, u.name, u.dob, u.username, u.isReturner))
        }
        val again = open(SplashActivity::class.java)
        idleFor(3500)
        next(waitStart(again), HomeActivity::class.java)
    }

    /**
     * Peeks without taking the started intent, so next can still find it; the requests behind each
     * click finish first.
     */
    private fun waitStart(a: Activity): Activity {
        idleUntil("${a.javaClass.simpleName} to go on") { shadowOf(a).peekNextStartedActivity() != null }
        return a
    }
}
