package com.taltadex.kidzoon

import android.app.Activity
import android.content.Intent
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.models.User
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.MyApplication
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.Backend
import stubs.backend.Routes
import stubs.backend.UserRec

/**
 * Base of the app's tests: one backend stand-in for the run, the app pointed at it, and a clean
 * session, database and preferences for each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val backend: Backend by lazy { Backend.start() }
    }

    val state get() = backend.state
    val prefs: AppPreferences get() = AppPreferences.getInstance(MyApplication.appContext)
    val db: AppDatabase get() = AppDatabase.getAppDataBase(MyApplication.appContext)!!
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun pointAtBackend() {
        // a device has an id; Robolectric's has none until it is given one
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // FileProvider keeps the folders of the first test in the JVM; each test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Android creates the manifest's content providers as the app starts; Robolectric leaves it to the test
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
            .providers?.forEach { @Suppress("UNCHECKED_CAST") Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it) }
        Constants.SERVER_URL = backend.serverUrl
        Constants.SOCKET_URL = backend.socketUrl
        Constants.GIF_URL = backend.gifUrl
    }

    @After
    fun closeSession() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        AppSession.mSocket?.disconnect()
        AppSession.mSocket = null
        AppSession.isRefreshingToken = false
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
            .also { (it.get(null) as AppDatabase?)?.close() }.set(null, null)
    }

    /** A user of the backend, signed in on this device as the sign-in screen would leave it. */
    fun signIn(name: String = "Sara", level: Int = 3, gender: String = "female"): UserRec {
        val (u, token) = synchronized(state) {
            val u = state.addUser(name, name.lowercase() + state.nextId(), gender, level)
            u to state.issueToken(u).token
        }
        val json = Gson().toJson(mapOf("data" to synchronized(state) { Routes(state).data(u) }, "access_token" to token))
        val user = Gson().fromJson(json, User::class.java)
        user.tokenRefreshtime = System.currentTimeMillis() + state.tokenTtlSeconds * 1000
        prefs.saveUserDetails(user)
        prefs.saveInPreference(Constants.KEY_TOKEN, token)
        return u
    }

    fun user(name: String, level: Int = 3): UserRec = synchronized(state) { state.addUser(name, name.lowercase() + state.nextId(), "male", level) }

    /** Runs the main looper, letting background work finish, until the condition holds. */
    fun idleUntil(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Lets delayed main-thread work (handlers posted with a delay) run. */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers += controller
        return controller.get()
    }

    /** Starts the activity that the given one started last, as Android would. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val started = shadowOf(from).nextStartedActivity ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
        if (started.component?.className != cls.name) throw AssertionError("expected ${cls.simpleName}, got ${started.component?.className}")
        return open(cls, started)
    }

    fun texts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) out += v.text.toString()
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }
}
