/*
 * Open base activity that sets up a shared socket connection for the stored user, draws the layout
 * under a transparent status bar, applies the saved app language and holds a screen-dim wake lock.
 * The init block creates AppSession.mSocket at construction, once, if it is missing and user
 * details exist. onCreate then attaches connection listeners and connects that socket when it is
 * not already connected. The disconnect listener reconnects the same socket. Touch dispatch hides
 * the keyboard when a touch lands outside the focused text field.
 */
package com.taltadex.kidzoon.activities

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.MyApplication
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

@Suppress("DEPRECATION")
open class LocalizeDarkActivity : AppCompatActivity() {
    /**
     * Set in onCreate and released in onDestroy only if still held; null until onCreate runs.
     */
    var mWakeLock: PowerManager.WakeLock? = null

    /**
     * Runs when the activity object is built, before onCreate, so the socket exists by the time
     * onCreate tries to connect it. Later instances reuse AppSession.mSocket. With no stored user
     * details nothing is made and onCreate connects nothing.
     */
    init {
        // Creates the shared socket for the logged-in user, authenticated via query parameters
        try {
            if (AppSession.mSocket == null) {
                val userDetails = AppPreferences.getInstance(MyApplication.appContext).userDetails
                if (userDetails != null) {
                    val opts = IO.Options()
                    // forceNew makes IO.socket build a new manager instead of reusing one cached
                    // for the same URL.
                    opts.forceNew = true
                    // With id 42 and token T the query is user_id=42&token=T; a null data object
                    // gives the text null for the id.
                    opts.query = ("user_id=" + userDetails.data?.id.toString()) + "&token=" + userDetails.access_token
                    AppSession.mSocket = IO.socket(Constants.SOCKET_URL, opts)
                    // Automatic reconnection is off, so recovery after a drop rests on
                    // onDisconnect calling connect again.
                    AppSession.mSocket!!.io().reconnection(false)
                }
            }
        } catch (e: Exception) {
            // If IO.socket throws, mSocket stays null and later screens try to build it again.
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val decor = window.decorView
        // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content draw under the status bar with steady
        // insets; LIGHT_STATUS_BAR asks for dark status icons.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.TRANSPARENT
        }
        // Applied inside onCreate, so resources loaded after this call use the saved language.
        setLocale()

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, allowed to dim, while held.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag")
        // 10 * 60 * 1000 = 600,000 ms, so the dim wake lock releases itself after ten minutes, or
        // sooner when the screen is destroyed.
        mWakeLock!!.acquire(10 * 60 * 1000L )

        // Listeners are added only while the socket is disconnected; each screen created in that
        // state adds its own set on the shared socket.
        if (AppSession.mSocket != null) {
            if (!AppSession.mSocket!!.connected()) {
                AppSession.mSocket!!.on("connect", onConnected)
                AppSession.mSocket!!.on("connect_error", onConnectError)
                AppSession.mSocket!!.on("connect_timeout", onConnectError)
                AppSession.mSocket!!.on("disconnect", onDisconnect)
                AppSession.mSocket!!.connect()
            }
        }
    }

    /**
     * Reads the saved language, applies it to the base context's configuration and records it in
     * AppSession. With no saved value, the configuration and the AppSession locale fields are left
     * unchanged.
     */
    private fun setLocale() {
        val displayMetrics: DisplayMetrics = baseContext.resources.displayMetrics
        val configuration: Configuration = baseContext.resources.configuration

        val lang = AppPreferences.getInstance(this).getFromPreference(Constants.KEY_PREF_USER_LANGUAGE)

        // The device id is stored on every call, even when no language is saved.
        AppSession.deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        if (lang != null) {
            when (lang) {
                "ar" -> {
                    configuration.setLocale(Locale("ar"))
                    AppSession.locale = "ar"
                    AppSession.localeEnglish = false
                }

                "en" -> {
                    configuration.setLocale(Locale("en"))
                    AppSession.locale = "en"
                    AppSession.localeEnglish = true
                }

                else -> {
                    // Any other stored value falls back to Arabic; a stored fr gives locale ar and
                    // localeEnglish false.
                    configuration.setLocale(Locale("ar"))
                    AppSession.locale = "ar"
                    AppSession.localeEnglish = false
                }
            }
            // Pushes the changed locale into the shared resources so later string lookups use it.
            baseContext.resources.updateConfiguration(configuration, displayMetrics)
        }
    }

    /**
     * To hide keyboard on Touch Outside
     * @param ev - Touch event
     * @return whether the event was consumed
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

        val view = currentFocus
        // Only finger-up and move events on a focused EditText are checked; editors whose class
        // name starts with android.webkit. are left alone.
        if (view != null && (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_MOVE)
                && view is EditText && !view.javaClass.name.startsWith("android.webkit.")) {
            val sourceCoordinates = IntArray(2)
            view.getLocationOnScreen(sourceCoordinates)
            // rawX is on screen; subtracting the view's screen position and adding its left edge
            // maps it into the parent's coordinates. A view with left 20 drawn at screen x 100,
            // touched at rawX 90, gives x 10, outside.
            val x = ev.rawX + view.getLeft() - sourceCoordinates[0]
            val y = ev.rawY + view.getTop() - sourceCoordinates[1]
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()) {
                AppUtils.hideKeyboard(this)
            }
        }
        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing a lock that is not held throws, and the ten-minute timeout may already have
        // released it.
        if (mWakeLock?.isHeld == true) mWakeLock?.release()
    }

    override fun onBackPressed() {

        super.onBackPressed()

    }

    /**
     * Turns the first argument, if any, into text and logs it on the UI thread.
     */
    private var onConnected = Emitter.Listener { args ->
        var message: String? = null
        if (args.isNotEmpty()) {
            message = args[0]?.toString()
        }
        runOnUiThread {

            val TAG = "onConnected"
            message?.let { Log.e(TAG, it) }
        }
    }


    /**
     * Shared by connect_error and connect_timeout; it only logs, and with reconnection off no
     * retry follows.
     */
    private val onConnectError = Emitter.Listener { args ->
        var message: String? = null
        if (args.isNotEmpty()) {
            message = args[0]?.toString()
        }
        runOnUiThread {

            val TAG = "onConnectError"
            message?.let { Log.e(TAG, it) }
        }
    }


    /**
     * Only a disconnect whose first argument is non-null leads to a reconnect, and only when the
     * socket reports not connected.
     */
    private val onDisconnect = Emitter.Listener { args ->
        try {
            var message: String? = null
            if (args.isNotEmpty()) {
                message = args[0]?.toString()
            }
            runOnUiThread {

                val TAG = "onDisconnect"
                message?.let {
                    Log.e(TAG, it)

                    if (AppSession.mSocket != null) {
                        if (!AppSession.mSocket!!.connected()) {
                            // off before on keeps onConnected registered once on the shared
                            // socket.
                            AppSession.mSocket!!.off("connect", onConnected)
                            AppSession.mSocket!!.on("connect", onConnected)
                            AppSession.mSocket!!.connect()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
