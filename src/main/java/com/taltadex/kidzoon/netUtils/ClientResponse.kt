/*
 * getRxResponse is the entry point: it checks connectivity, optionally shows a dialog, and then
 * defers, runs the call, or refreshes the token first, depending on AppSession.isRefreshingToken
 * and the refresh time in the stored user details. refreshToken fetches a new token and writes it
 * both to the user details and to the KEY_TOKEN preference that AppClient's interceptor reads. It
 * then feeds the original Single back into getRxResponse. Every subscription is added to the
 * caller's CompositeDisposable, so disposing it stops those subscriptions from delivering.
 * Failures pass first through answerOtherFailure, then through per-code handling that either shows
 * the server's first error message or wipes the stored session and local tables and opens the
 * login screen.
 */
package com.taltadex.kidzoon.netUtils

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.text.Html
import androidx.fragment.app.Fragment
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.DbMethods.FriendsMethods
import com.taltadex.kidzoon.Room.DbMethods.MessageMethods
import com.taltadex.kidzoon.Room.DbMethods.NotificationMethods
import com.taltadex.kidzoon.Room.DbMethods.PostMethods
import com.taltadex.kidzoon.activities.LoginActivity
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.MyApplication
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlin.KotlinNullPointerException
import org.json.JSONObject

/**
 * Runs a Single on the io scheduler and delivers the result on the main thread. It shows and
 * dismisses an optional progress dialog, refreshes the token before it expires, handles two
 * HTTP error codes and answers any other failure with null.
 */
class ClientResponse<T> {

    /**
     * Returns false only when the connectivity check fails, in which case no dialog is shown and
     * retrofitResponse is never called; every other path returns true, even when the work is only
     * scheduled for later.
     */
    fun getRxResponse(disposable: CompositeDisposable, call: Single<T>, activity: Activity,
                      fragment: Fragment?, showProgress: Boolean, retrofitResponse: APIResponse<T>): Boolean {
        if (!AppUtils.isInternetOn(activity, fragment, 4993)) return false

        var dialog:Dialog? = null
        if (showProgress)
            dialog = AppUtils.showProgress(activity)
        // Copied into a val so the lambdas below capture one fixed reference.
        val finalDialog = dialog



        // The flag lives in AppSession and is shared by all callers, so every call waits while any
        // one refresh is in flight.
        if (AppSession.isRefreshingToken) {
            // retry once the running token refresh is done; the retry shows its own progress
            finalDialog?.dismiss()
            // The deferred call repeats the whole method, including the connectivity and flag
            // checks, so while the flag stays set it re-posts itself every 5000 ms.
            Handler().postDelayed({ getRxResponse(disposable, call, activity, fragment, showProgress, retrofitResponse) }, 5000)
            return true
        }

        val currentTime = System.currentTimeMillis()
        // With no stored user details there is no refresh time to check, and the call runs
        // directly in the branch at the end of the method.
        val userDetails = AppPreferences.getInstance(MyApplication.getAppContext()).userDetails

        if (userDetails != null) {
            // refresh the token when it expires within the next 10 seconds
            if (currentTime <= userDetails.getTokenRefreshtime() - 10000) {
                // Example: with a refresh time of 1,000,000 ms the call runs at once for a current
                // time up to 990,000; at 990,001 the token is refreshed first.
                disposable.add(call
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer { result ->
                            if (finalDialog != null)
                                finalDialog.dismiss()

                            retrofitResponse.onResponse(result)
                        }, Consumer { e ->
                            answerOtherFailure(e, finalDialog, retrofitResponse)
                            // answerOtherFailure has already answered every failure except 422 and
                            // blacklisting. The body is read once into bodyString because an
                            // OkHttp response body can be consumed only once.
                            if (e is HttpException) {
                                val body = e.response().errorBody()!!
                                val bodyString = body.string()
                                // Codes other than these three get no further handling here.
                                when (e.code()) {
                                    // Token-expired responses were answered above.
                                    Constants.REPONSE_CODE_TOKEN_EXPIRED -> {
                                    }
                                    Constants.REPONSE_CODE_UNPROCESSABLE_ENTITY ->{

                                        if (finalDialog != null)
                                            finalDialog.dismiss()

                                        // The callback receives null before the body is parsed, so
                                        // the caller is answered even when the body has no errors
                                        // object.
                                        retrofitResponse.onResponse(null)

                                        val jsonObject = JSONObject(bodyString)
                                        if (jsonObject.has("errors")) {
                                            val errorsObject = jsonObject.getJSONObject("errors")
                                            // Only the first message of the first name returned by
                                            // names() is shown; for {"errors":{"email":["Taken"]}}
                                            // the toast reads Taken. Without an errors key nothing
                                            // is shown.
                                            val message = errorsObject.getJSONArray(errorsObject.names().getString(0)).getString(0)
                                            val TemplateMessage = "This message already read or invalid message id"
                                            val spannedMessage = Html.fromHtml(message).toString()
                                            // Only on this path is that one message suppressed;
                                            // the 422 handlers in the no-user-details path and in
                                            // refreshToken toast every message.
                                            if (spannedMessage != TemplateMessage) {
                                                AppUtils.showToast(activity, spannedMessage, true)
                                            }
                                        }
                                    }
                                    Constants.REPONSE_CODE_BLACKLISTED -> {
                                        if (finalDialog != null)
                                            finalDialog.dismiss()

                                        retrofitResponse.onResponse(null)
                                        val appDataBase  = AppDatabase.getAppDataBase(MyApplication.getAppContext())!!
                                        // The session is wiped in preferences and in the Room
                                        // tables before the activity finishes and the login screen
                                        // opens, so later calls here find no user details.
                                        AppPreferences.getInstance(MyApplication.getAppContext()).clearUserDetails()
                                        AppPreferences.getInstance(MyApplication.getAppContext()).clearPreference(Constants.KEY_TOKEN)
                                        PostMethods.deletePost(appDataBase)
                                        NotificationMethods.deleteAll(appDataBase)
                                        FriendsMethods.deleteAllFriend(appDataBase)
                                        MessageMethods.deleteAllMessage(appDataBase)
                                        activity.finish()
                                        LoginActivity.open(activity)

                                    }
                                }
                            }
                        }))
            } else {
                try {
                    // Set before the refresh request so concurrent calls defer at the check above.
                    // Both consumers in refreshToken clear it, as does its offline return.
                    AppSession.isRefreshingToken = true
                    refreshToken(call, disposable, activity, fragment, showProgress, retrofitResponse, finalDialog)

                } catch (e: KotlinNullPointerException) {
                    // This catch only sees exceptions thrown while refreshToken builds and
                    // subscribes the request; its consumers run later on the main thread, outside
                    // this try.
                    e.printStackTrace()
                }

            }


        } else {
            disposable.add(call
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { result ->
                        if (finalDialog != null)
                            finalDialog.dismiss()
                        retrofitResponse.onResponse(result)
                    }, Consumer { e ->
                        answerOtherFailure(e, finalDialog, retrofitResponse)
                        if (e is HttpException) {
                            val body = e.response().errorBody()!!
                            val bodyString = body.string()
                            when (e.code()) {
                                Constants.REPONSE_CODE_TOKEN_EXPIRED -> {
                                }
                                Constants.REPONSE_CODE_UNPROCESSABLE_ENTITY ->{

                                    if (finalDialog != null)
                                        finalDialog.dismiss()

                                    retrofitResponse.onResponse(null)

                                    val jsonObject = JSONObject(bodyString)
                                    if (jsonObject.has("errors")) {
                                        val errorsObject = jsonObject.getJSONObject("errors")
                                        val message = errorsObject.getJSONArray(errorsObject.names().getString(0)).getString(0)
                                        val spannedMessage = Html.fromHtml(message).toString()
                                        AppUtils.showToast(activity, spannedMessage, true)
                                    }
                                }
                                Constants.REPONSE_CODE_BLACKLISTED -> {
                                    if (finalDialog != null)
                                        finalDialog.dismiss()

                                    // Unlike the refresh-time path, this one does not call
                                    // onResponse(null).
                                    var appDataBase  = AppDatabase.getAppDataBase(MyApplication.getAppContext())!!
                                    AppPreferences.getInstance(MyApplication.getAppContext()).clearUserDetails()
                                    AppPreferences.getInstance(MyApplication.getAppContext()).clearPreference(Constants.KEY_TOKEN)
                                    PostMethods.deletePost(appDataBase)
                                    NotificationMethods.deleteAll(appDataBase)
                                    FriendsMethods.deleteAllFriend(appDataBase)
                                    MessageMethods.deleteAllMessage(appDataBase)
                                    activity.finish()
                                    LoginActivity.open(activity)

                                }
                            }
                        }
                    }))
        }
        return true
    }

    /**
     * clone is the caller's original Single; it is subscribed only after a successful refresh,
     * through getRxResponse. finalDialog is the dialog getRxResponse opened, and each outcome
     * below closes it.
     */
    fun refreshToken(clone: Single<T>, disposable: CompositeDisposable, activity: Activity, fragment: Fragment?, showProgress: Boolean, retrofitResponse: APIResponse<T>, finalDialog : Dialog?) {

        val apiInterface = AppClient.client
        // Building the Single sends nothing; the request only goes out when it is subscribed
        // below, after the connectivity check.
        val refreshCall = apiInterface.getRefreshToken(AppSession.deviceId, AppSession.deviceType, AppSession.locale)

        // Offline, the original call is dropped: retrofitResponse is not called, although
        // getRxResponse has already returned true.
        if (!AppUtils.isInternetOn(activity, fragment, 4993)) {
            AppSession.isRefreshingToken = false
            finalDialog?.dismiss()
            return
        }

        disposable.add(refreshCall
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { response ->
                    if (finalDialog != null)
                        finalDialog.dismiss()
                    AppSession.isRefreshingToken = false
                    if (response != null) {

                        val refreshToken = response.data
                        val userDetails = AppPreferences.getInstance(MyApplication.getAppContext()).userDetails
                        if (userDetails != null)
                            userDetails.access_token = refreshToken.accessToken!!

                        // expiresIn is given in seconds
                        val newRefreshAt = System.currentTimeMillis() + refreshToken.expiresIn!!.toLong() * 1000
                        // Example: expiresIn 3600 gives a refresh time one hour ahead, and with
                        // the 10-second margin in getRxResponse the next refresh starts after
                        // 3,590 seconds.
                        userDetails?.tokenRefreshtime = newRefreshAt
                        AppPreferences.getInstance(MyApplication.getAppContext()).saveUserDetails(userDetails!!)
                        // The token is saved under KEY_TOKEN before the retry because AppClient's
                        // interceptor reads that preference for each request, so the retried call
                        // carries the new token.
                        AppPreferences.getInstance(MyApplication.getAppContext()).saveInPreference(Constants.KEY_TOKEN,refreshToken.accessToken!!)

                        // The retry goes through the full entry point again; with the refresh time
                        // now in the future it takes the direct path, and with showProgress set it
                        // opens a new dialog.
                        getRxResponse(disposable, clone, activity, fragment, showProgress, retrofitResponse)
                    }
                }, Consumer { e ->
                    AppSession.isRefreshingToken = false
                    // A refused or failed refresh ends the call like any failure of the call itself.
                    answerOtherFailure(e, finalDialog, retrofitResponse)
                    // The refresh request's own 422 and blacklisting responses are handled as for
                    // the call itself; as in the no-user-details path, blacklisting here does not
                    // call onResponse(null).
                    if (e is HttpException) {
                        val body = e.response().errorBody()!!
                        val bodyString = body.string()
                        when (e.code()) {
                            Constants.REPONSE_CODE_TOKEN_EXPIRED -> {
                            }
                            Constants.REPONSE_CODE_UNPROCESSABLE_ENTITY ->{

                                if (finalDialog != null)
                                    finalDialog.dismiss()

                                retrofitResponse.onResponse(null)

                                val jsonObject = JSONObject(bodyString)
                                if (jsonObject.has("errors")) {
                                    val errorsObject = jsonObject.getJSONObject("errors")
                                    val message = errorsObject.getJSONArray(errorsObject.names().getString(0)).getString(0)
                                    val spannedMessage = Html.fromHtml(message).toString()
                                    AppUtils.showToast(activity, spannedMessage,true)
                                }
                            }
                            Constants.REPONSE_CODE_BLACKLISTED -> {
                                if (finalDialog != null)
                                    finalDialog.dismiss()

                               var appDataBase  = AppDatabase.getAppDataBase(MyApplication.getAppContext())!!
                                AppPreferences.getInstance(MyApplication.getAppContext()).clearUserDetails()
                                AppPreferences.getInstance(MyApplication.getAppContext()).clearPreference(Constants.KEY_TOKEN)
                                PostMethods.deletePost(appDataBase)
                                NotificationMethods.deleteAll(appDataBase)
                                FriendsMethods.deleteAllFriend(appDataBase)
                                MessageMethods.deleteAllMessage(appDataBase)
                                activity.finish()
                                LoginActivity.open(activity)

                            }
                        }
                    }
                }))
    }

    /**
     * Any failure but a 422 or a blacklisting (a timeout, no connection, an expired token, another
     * code) closes the dialog and answers null; those two have their own handling.
     */
    private fun answerOtherFailure(e: Throwable, finalDialog: Dialog?, retrofitResponse: APIResponse<T>) {
        // && binds tighter than ||, so this reads: not an HttpException, or a code other than both
        // 422 and blacklisted. An IOException or a 500 is answered here; a 422 is not.
        if (e !is HttpException || e.code() != Constants.REPONSE_CODE_UNPROCESSABLE_ENTITY && e.code() != Constants.REPONSE_CODE_BLACKLISTED) {
            finalDialog?.dismiss()
            retrofitResponse.onResponse(null)
        }
    }
}
