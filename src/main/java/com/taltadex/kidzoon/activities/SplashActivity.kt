/*
 * Shows a bouncing logo, checks the server's app settings and then sends the user to the right
 * first screen. onCreate starts the animation. When online, it calls fetchAppSetting; offline, it
 * goes straight to openActivity with no settings. fetchAppSetting saves the settings and compares
 * the server's Android version with the built-in one. It then either blocks with
 * showForceUpdateDialog or calls openActivity. openActivity waits three seconds, routes by the
 * saved user's details and finishes the splash, while onDestroy cancels both the shared handler
 * and the disposable.
 */
package com.taltadex.kidzoon.activities

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.view.animation.BounceInterpolator
import androidx.appcompat.view.ContextThemeWrapper
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.models.AppSetting
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.MyApplication
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : LocalizeActivity() {

    private var currActivity: Activity = this
    private var appSetting: AppSetting? = null
    lateinit var disposable: CompositeDisposable
    // Holds the delayed navigation from openActivity so that onDestroy can remove it.
    private val handler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash)
        // Moves the logo's Y to 300 pixels over 2000 ms with a bounce, which ends before the 3000
        // ms navigation delay.
        val animator = ObjectAnimator.ofFloat(ivSplashLogo, "Y", 300f);
        animator.duration = 2000
        animator.interpolator = BounceInterpolator()
        animator.start()
        // Loaded from preferences; a successful response overwrites it before
        // showForceUpdateDialog reads it.
        appSetting = AppPreferences.getInstance(MyApplication.getAppContext())
                .appSetting
        disposable = CompositeDisposable()
        if (AppUtils.checkInternetConnection(currActivity)) {
            fetchAppSetting()
        } else {
            openActivity(null)
        }

    }

    private fun fetchAppSetting() {
        val apiClient = AppClient.client
        val responseObserver = apiClient.getSetting(
            AppSession.getDeviceId(),
            AppSession.getDeviceType(),
            AppSession.getLocale()
        )
        val clientResponse = ClientResponse<BaseResponse<AppSetting>>()
        clientResponse.getRxResponse(
            disposable,
            responseObserver,
            currActivity,
            null,
            false,
            object : APIResponse<BaseResponse<AppSetting>> {
                override fun onResponse(response: BaseResponse<AppSetting>?) {
                    if (response != null) {
                        appSetting = response.data
                        AppPreferences.getInstance(MyApplication.getAppContext()).saveAppSetting(response.data)
                        // Versions compare part by part as whole numbers: if the server sends "1.7",
                        // "1.10" or "1.6.1", each is above 1.6 and the update dialog blocks navigation.
                        val appVersion = "1.6"
                        // Parts that are not whole numbers count as 0, so "1.x" becomes [1, 0].
                        val serverVersion = response.data.androidVersion.split(".").map { it.toIntOrNull() ?: 0 }
                        try {
                            val appParts = appVersion.split(".").map { it.toInt() }
                            // Differences are taken only over the server's parts, with missing app
                            // parts counting as 0. Server "1.5.9" gives [0, -1, 9], so the first
                            // non-zero is -1 and there is no update. Server "1" gives [0], which
                            // counts as equal.
                            val firstDifference = serverVersion.indices.map { serverVersion[it] - appParts.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0
                            // On the update path openActivity is never called, so the splash stays
                            // behind the dialog.
                            if (firstDifference > 0) {
                                showForceUpdateDialog()
                            } else {
                                openActivity(response.data)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        // A failed settings call routes as when offline.
                        openActivity(null)
                    }
                }
            }
        )

    }

    private fun openActivity(appSetting: AppSetting?) {
        // The 3000 ms wait starts from this call, so it follows the settings response, or starts
        // at once when offline.
        handler.postDelayed({
            val user = AppPreferences.getInstance(MyApplication.getAppContext())
                .userDetails
            if (user != null) {
                val userData = user.data


                // With fresh settings, the server's unread count is copied into the saved user so
                // later screens can read it from preferences.
                if (appSetting != null) {
                    userData.unreadNotificationCount = appSetting.count!!

                    user.data = userData
                    AppPreferences.getInstance(MyApplication.getAppContext())
                            .saveUserDetails(user)
                }

                // An is_returner of 0 sends the user to the first missing onboarding step: gender,
                // then name and date of birth, then profile setup. Any other value opens the home
                // screen.
                if (userData.is_returner == 0) {
                    if (userData.gender == null) {
                        SelectGenderActivity.open(currActivity,"",0,1111)
                    } else {
                        if (userData.name == null || userData.dob == null) {
                            WhatsYourNameActivity.open(currActivity)
                        } else {
                            SetUpProfileActivity.open(currActivity)
                        }
                    }
                } else {
                    HomeActivity.open(currActivity, 1)
                }
            } else {
                // No saved user leads to the login screen.
                LoginActivity.open(currActivity)
            }
            // The transition applies to whichever screen was just started, and finish removes the
            // splash from the back stack.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
            finish()

        }, 3000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the splash early cancels the settings call and the pending navigation.
        handler.removeCallbacksAndMessages(null)
        disposable.dispose()
    }

    private fun showForceUpdateDialog() {
        val alertDialogBuilder = AlertDialog.Builder(ContextThemeWrapper(currActivity, theme))
        alertDialogBuilder.setTitle(currActivity.getString(R.string.youAreNotUpdatedTitle))
        // The "[x]" placeholder is filled from the server's settings, saved in fetchAppSetting.
        alertDialogBuilder.setMessage(
            getString(R.string.youAreNotUpdatedMessage).replace(
                "[x]",
                appSetting?.androidVersion.toString()
            )
        )
        // Not cancelable, so neither Back nor a tap outside the dialog can dismiss it.
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setPositiveButton(R.string.update) { dialog, _ ->
            try {
                // Opens the app's store listing by package name. If no app handles the link, the
                // exception is ignored and the dialog still closes.
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + currActivity.packageName)
                )
                startActivity(intent)
            } catch (ignored: ActivityNotFoundException) {
            }
            dialog.cancel()
        }
        alertDialogBuilder.show()
    }
}
