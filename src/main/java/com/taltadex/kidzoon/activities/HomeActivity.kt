/*
 * Runs the signed-in home screen. A bottom bar swaps Feeds, Chat or Profile fragments into one
 * container, a full-screen drawer dialog leads to account screens, language switching and logout,
 * and a dialog takes the place of Chat when the user's level does not allow it. onCreate registers
 * fourteen listeners on the shared AppSession socket and onDestroy removes them. Each listener
 * moves its payload onto the UI thread, then writes post counters or chat messages to Room, relays
 * the raw JSON as a local broadcast, or, for comment likes, only logs it. Three hidden flags
 * record which fragment is showing, so tapping a tab again keeps the fragment already there.
 */
package com.taltadex.kidzoon.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.github.nkzawa.emitter.Emitter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.DbMethods.FriendsMethods
import com.taltadex.kidzoon.Room.DbMethods.MessageMethods
import com.taltadex.kidzoon.Room.DbMethods.NotificationMethods
import com.taltadex.kidzoon.Room.DbMethods.PostMethods
import com.taltadex.kidzoon.Room.TypeConverters.MessageConverters
import com.taltadex.kidzoon.fragments.ChatFragment
import com.taltadex.kidzoon.fragments.FeedsFragment
import com.taltadex.kidzoon.fragments.ProfileFragment
import com.taltadex.kidzoon.models.AppSetting
import com.taltadex.kidzoon.models.Aws
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.models.Data
import com.taltadex.kidzoon.models.Message
import com.taltadex.kidzoon.models.User
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.AppSession.deviceId
import com.taltadex.kidzoon.utils.AppSession.deviceType
import com.taltadex.kidzoon.utils.AppSession.locale
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.Constants.KEY_PREF_USER_LANGUAGE
import com.taltadex.kidzoon.utils.MyApplication.Companion.appContext
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import io.reactivex.disposables.CompositeDisposable

import java.lang.reflect.Type

import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.drawer_layout.view.*

import org.json.JSONObject

class HomeActivity : LocalizeActivity(), View.OnClickListener {


    /**
     * Armed by the first back press and cleared by a delayed task 2000 ms later. A second press
     * while it is true leaves through the default back handling.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Read from preferences once, when the activity is constructed. The chat gate in selectTab and
     * the sender/receiver filter in newMessage both use this copy. openDrawer instead reads the
     * stored details again each time it runs.
     */
    var user: User? = AppPreferences.getInstance(appContext).getUserDetails()
    /**
     * Tab number taken from the launching intent's "flag" extra. Only 1, 2 and 3 select a tab.
     */
    private var flag = 0
    /**
     * At most one of the three hidden flags is false at a time, marking the fragment now in the
     * container. All three start true, so the first selection of any tab creates its fragment.
     */
    private var feedsHidden: Boolean = true
    private var chatHidden: Boolean = true
    private var profileHidden: Boolean = true
    /**
     * Loaded from preferences each time the drawer opens. Only its androidVersion is read.
     */
    private var appSetting: AppSetting? = null
    /**
     * Passed to every ClientResponse request and PostMethods update made here, and disposed in
     * onDestroy.
     */
    lateinit var disposable: CompositeDisposable
    lateinit var db: AppDatabase
    /**
     * The chat-disabled dialog. A new one is built and stored on each call to chatEnableDialog.
     */
    private var dialog: Dialog? = null


    /**
     * Order matters: the layout is set before getExtra, because selectTab changes the bar views.
     * With no "flag" extra, or a value outside 1–3, no tab is selected and the container stays
     * empty until the user taps one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        getExtra()
        homeActivity = this@HomeActivity
        // The non-null assertion means a null database from getAppDataBase throws here, before any
        // listener is registered.
        db = AppDatabase.getAppDataBase(appContext)!!
        disposable = CompositeDisposable()
        // The listener properties are initialized when the activity is constructed, so they exist
        // here even though they are declared further down. If no socket exists, nothing is
        // registered and no events are handled by this screen.
        AppSession.mSocket?.run {
            on("dislikePost", dislikePost)
            on("likePost", likePost)
            on("likePostComment", likePostComment)
            on("newPostPublished", newPostPublished)
            on("invitationReceived", invitationReceived)
            on("invitationAccepted", invitationAccepted)
            on("invitationCancelled", invitationCancelled)
            on("invitationRejected", invitationRejected)
            on("unfriendUser", unfriendUser)
            on("userFollowers", userFollowers)
            on("userFollowings", userFollowings)
            on("newMessage", newMessage)
            on("sharePost", sharePost)
            on("commentPost", commentPost)
        }

        // AWS settings are fetched only while none are stored. Once saved, later launches skip the
        // request.
        if (AppPreferences.getInstance(appContext).getAWSSetting() == null){
             fetchAWSSetting()
        }
        setListener()
    }

    private fun getExtra() {
        flag = intent.getIntExtra("flag", 0)
        when (flag) {
            1 -> selectTab(1)
            2 -> selectTab(2)
            3 -> selectTab(3)
        }
    }

    /**
     * Always this activity. It serves as the Context for dialogs, resources and the activities
     * launched from here.
     */
    var currActivity: Activity = this
    /**
     * Uses replace, so the container holds exactly one fragment. The transaction is never added to
     * the back stack, so back presses reach onBackPressed and do not pop fragments. commit() runs
     * asynchronously, after this method returns.
     */
    private fun changeFragment(tag: String, fragment: Fragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )
        fragmentTransaction.replace(R.id.container, fragment)
        fragmentTransaction.commit()

    }

    /**
     * First paints all three tabs unselected (white), then highlights the chosen one red. A new
     * fragment is created only when the chosen tab's hidden flag is true. Example: with Feeds
     * showing (feedsHidden false), tapping Feeds again only repaints the icons and keeps the
     * existing FeedsFragment.
     */
    fun selectTab(selected: Int) {
        ivFeeds.setImageDrawable(
            ContextCompat.getDrawable(
                currActivity,
                R.drawable.ic_feed_unselect
            )
        )
        tvFeeds.setTextColor(ContextCompat.getColor(currActivity, R.color.colorWhite))
        ivChat.setImageDrawable(
            ContextCompat.getDrawable(
                currActivity,
                R.drawable.ic_chat_unselect
            )
        )
        tvChat.setTextColor(ContextCompat.getColor(currActivity, R.color.colorWhite))
        ivProfile.setImageDrawable(
            ContextCompat.getDrawable(
                currActivity,
                R.drawable.ic_profile_unselect
            )
        )
        tvProfile.setTextColor(ContextCompat.getColor(currActivity, R.color.colorWhite))
        when (selected) {
            1 -> {
                if (feedsHidden) {
                    feedsHidden = false
                    chatHidden = true
                    profileHidden = true
                    changeFragment("", FeedsFragment())
                }
                ivFeeds.setImageDrawable(
                    ContextCompat.getDrawable(
                        currActivity,
                        R.drawable.ic_feed_select
                    )
                )
                tvFeeds.setTextColor(ContextCompat.getColor(currActivity, R.color.colorRed))
            }
            2 -> {
                // Chat opens only when the level's chat_enabled is exactly "Yes". Any other value,
                // or a missing user or level, shows the dialog instead and leaves the current
                // fragment in place, highlighted again.
                if (user?.data?.levels?.chat_enabled == "Yes"){
                    if (chatHidden) {
                        feedsHidden = true
                        chatHidden = false
                        profileHidden = true
                        changeFragment("", ChatFragment())
                    }
                    ivChat.setImageDrawable(
                        ContextCompat.getDrawable(
                            currActivity,
                            R.drawable.ic_chat_select
                        )
                    )
                    tvChat.setTextColor(ContextCompat.getColor(currActivity, R.color.colorRed))
                } else {
                    chatEnableDialog()
                    // The recursion ends, because cases 1 and 3 never call selectTab. If neither
                    // Feeds nor Profile is showing, as when the activity is opened with flag 2, no
                    // tab is highlighted and the container stays empty behind the dialog.
                    if (!feedsHidden) selectTab(1) else if (!profileHidden) selectTab(3)
                }

            }
            3 -> {
                if (profileHidden) {
                    feedsHidden = true
                    chatHidden = true
                    profileHidden = false
                    changeFragment("", ProfileFragment())
                }
                ivProfile.setImageDrawable(
                    ContextCompat.getDrawable(
                        currActivity,
                        R.drawable.ic_profile_select
                    )
                )
                tvProfile.setTextColor(ContextCompat.getColor(currActivity, R.color.colorRed))
            }
        }
    }

    /**
     * Builds a full-screen dialog at the bottom gravity with a transparent window background.
     * Close only dismisses it; the instructions button opens the levels screen for the user's
     * level and then dismisses it.
     */
    private fun chatEnableDialog() {
        dialog = Dialog(currActivity, R.style.DialogAnimationStyle)
        val dialogView = currActivity.layoutInflater.inflate(R.layout.chat_enabled_dialog, null)
        dialog?.setContentView(dialogView)
        dialog?.setCancelable(true)

        dialogView.findViewById<ImageView>(R.id.ivClose).setOnClickListener {

            dialog?.dismiss()
        }

        dialogView.findViewById<TextView>(R.id.btnInstructions).setOnClickListener {

            // The !! assumes the cached user has data. If it is null, the tap throws a
            // NullPointerException.
            LevelsActivity.open(currActivity, this@HomeActivity.user?.data!!.level)
            dialog?.dismiss()
        }


        // The window is sized, positioned and given its background after the content is set and
        // before show().
        dialog!!.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog!!.window!!.setGravity(Gravity.BOTTOM)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.show()
    }

    private fun setListener() {
        llFeeds.setOnClickListener(this)
        llChat.setOnClickListener(this)
        llProfile.setOnClickListener(this)
    }

    /**
     * Views other than the three tab containers fall through the when and are ignored.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.llFeeds -> selectTab(1)
            R.id.llChat -> selectTab(2)
            R.id.llProfile -> selectTab(3)
        }
    }


    /**
     * Builds the drawer as an AlertDialog filled with the drawer layout. The dialog is shown
     * first, and its already-displayed views are then filled in and wired. Every item either opens
     * another screen and dismisses the drawer, or changes state: logout, language, or going to the
     * Profile tab.
     */
    @SuppressLint("SetTextI18n")
    fun openDrawer() {
        var appPreferences = AppPreferences.getInstance(appContext)
        // Reads the stored user again instead of the cached user field. If no user data is stored,
        // the !! throws before anything is shown.
        var data = appPreferences.getUserDetails()?.data!!
        var dialog = AlertDialog.Builder(currActivity)
        val dialogView = currActivity.layoutInflater.inflate(R.layout.drawer_layout, null)
        dialog.setView(dialogView)
        dialog.setCancelable(true)
        var alertDialog = dialog.show()
        dialogView.tvName.text = data.name
        // Without a username the tvUserId view keeps whatever text the layout gives it.
        data.username?.let {
            dialogView.tvUserId.text = "@${it}"
        }

        dialogView.tvLevel.text = "${getString(R.string.level)} ${data.level}"
        if (data.levels != null) {
            // The level badge URL is LEVEL_URL followed by the level's image name. ic_crown_drawer
            // is passed as the drawable for AppUtils.setPicassoImage.
            var url = Constants.LEVEL_URL + data.levels.image
            AppUtils.setPicassoImage(url, dialogView.ivlevelPremium, R.drawable.ic_crown_drawer)
        }
        setUserImage(data, dialogView.ivUserImage)
        appSetting = appPreferences.getAppSetting()
        // A missing app setting sets null text, which TextView shows as empty.
        dialogView.tvVersion.text = appSetting?.androidVersion
        dialogView.llGoProfile.setOnClickListener {
            selectTab(3)
            alertDialog.dismiss()
        }
        dialogView.btnCancel.setOnClickListener {
            alertDialog.dismiss()
        }
        dialogView.llLevel.setOnClickListener {
            LevelsActivity.open(currActivity, data.level)
            alertDialog.dismiss()
        }
        dialogView.llBlockedUser.setOnClickListener {
            BlockedListActivity.open(currActivity)
            alertDialog.dismiss()
        }
        dialogView.llFollowRequest.setOnClickListener {
            FollowRequestActivity.open(currActivity)
            alertDialog.dismiss()
        }
        dialogView.llUserId.setOnClickListener {
            UserActivity.open(currActivity)
            alertDialog.dismiss()
        }
        dialogView.llFriendRequest.setOnClickListener {
            FriendRequestActivity.open(currActivity)
            alertDialog.dismiss()
        }
        dialogView.llProfileInfo.setOnClickListener {
            ProfileInformationActivity.open(currActivity)
            alertDialog.dismiss()
        }

        dialogView.llPrivacySetting.setOnClickListener {
            PrivacySettingActivity.open(currActivity)
            alertDialog.dismiss()
        }

        dialogView.llChangePassword.setOnClickListener {
            ChangePasswordActivity.open(currActivity)
            alertDialog.dismiss()
        }
        dialogView.llNotificationSetting.setOnClickListener {
            NotificationSettingActivity.open(currActivity)
            alertDialog.dismiss()
        }
        dialogView.llLogOut.setOnClickListener {
            logout()
            alertDialog.dismiss()
        }
        // Opens the terms page in an external viewer. Unlike the other items, this one leaves the
        // drawer open.
        dialogView.llTerms.setOnClickListener {
           startActivity(Intent(Intent.ACTION_VIEW,
               Uri.parse("http://app.example/ar/terms-and-conditions")))
        }

        dialogView.llShareApp.setOnClickListener {
            shareIntent()
            alertDialog.dismiss()
        }

        // The label names the language a tap would switch to. For example, locale "en" shows the
        // Arabic label.
        if (locale == "en") {
           dialogView.tvLanguage.text = getString(R.string.arabic)
        } else {
            dialogView.tvLanguage.text = getString(R.string.english)
        }


        // Toggles between "en" and "ar"; any locale other than "en" switches to "en". The choice
        // is saved to preferences and AppSession.localeEnglish is updated. Home is then relaunched
        // on the Feeds tab (flag 1) with its task cleared, and this instance finishes, so the
        // screen is rebuilt under the new setting.
        dialogView.llChangeLanguage.setOnClickListener {
            if (locale == "en") {
                locale = "ar"
                AppPreferences.getInstance(currActivity).saveInPreference(KEY_PREF_USER_LANGUAGE, locale)
                AppSession.localeEnglish = false
                open(currActivity, 1)
                alertDialog.dismiss()
                finish()

            } else {
                locale = "en"
                AppPreferences.getInstance(currActivity).saveInPreference(KEY_PREF_USER_LANGUAGE, locale)
                AppSession.localeEnglish = true
                open(currActivity, 1)
                alertDialog.dismiss()
                finish()
            }
        }



        // Makes the drawer fill the whole screen on a white background, with FILL gravity.
        alertDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        alertDialog.window?.setGravity(Gravity.FILL)
        alertDialog.window?.setBackgroundDrawable(ContextCompat.getDrawable(currActivity, R.color.colorWhite))

    }

    /**
     * Shares a plain-text store link built from this app's package name through a chooser titled
     * with the shareApp string. Any exception while building or starting it is printed and
     * swallowed, so the drawer stays usable.
     */
    private fun shareIntent() {
        try {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            val shareMessage = "http://play.google.com/store/apps/details?id=${currActivity.packageName}"
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.shareApp)))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Makes a cache-only request first (NetworkPolicy.OFFLINE), so a cached image appears without
     * waiting on the network. Whether that succeeds or fails, a second request without the offline
     * policy then loads the same URL into the same view. The image can therefore be refreshed from
     * the network even after a cache hit.
     */
    private fun setImage(imageView: ImageView, url: String, placeholder: Int) {
        Picasso.get()
            .load(url)
            .networkPolicy(NetworkPolicy.OFFLINE)
            .placeholder(placeholder)
            .into(imageView, object : Callback {
                override fun onSuccess() {
                    Picasso.get()
                        .load(url)
                        .placeholder(placeholder)
                        .into(imageView)
                }
                override fun onError(e: Exception) {
                    //Try again online if cache failed
                    Picasso.get()
                        .load(url)
                        .placeholder(placeholder)
                        .into(imageView)
                }
            })
    }

    /**
     * With an image name, loads USER_IMAGE_URL plus that name, using the gender drawable as
     * placeholder; without one, shows the gender drawable alone. Only the exact string "male" gets
     * ic_male. Any other value, including null or "Male", gets ic_female.
     */
    private fun setUserImage(data: Data, ivUserImage: ImageView) {
        if (data.image != null) {
            if (data.gender == "male") {
                setImage(ivUserImage, Constants.USER_IMAGE_URL + data.image, R.drawable.ic_male)
            } else {
                setImage(ivUserImage, Constants.USER_IMAGE_URL + data.image, R.drawable.ic_female)
            }
        } else {
            if (data.gender == "male") {
                ivUserImage.setImageResource(R.drawable.ic_male)
            } else {
                ivUserImage.setImageResource(R.drawable.ic_female)
            }
        }
    }



    /**
     * Asks the server to log out first, and clears local state only inside the response callback.
     * When the callback receives null, nothing is cleared and the user stays signed in. Otherwise,
     * user details, the token, and the post, notification, friend and message tables are cleared,
     * then this screen finishes and the login screen opens.
     */
    private fun logout() {
        var client =
            AppClient.client.logout(AppSession.deviceId, deviceType, locale)
        ClientResponse<BaseResponse<Blank>>().getRxResponse(
            disposable,
            client, currActivity, null,
            false,
            object :
                APIResponse<BaseResponse<Blank>> {

                override fun onResponse(responseBody: BaseResponse<Blank>?) {
                    when (responseBody) {
                        null -> return
                        else -> {
                            AppPreferences.getInstance(currActivity).clearUserDetails()
                            AppPreferences.getInstance(currActivity)
                                .clearPreference(Constants.KEY_TOKEN)
                            PostMethods.deletePost(db)
                            NotificationMethods.deleteAll(db)
                            FriendsMethods.deleteAllFriend(db)
                            MessageMethods.deleteAllMessage(db)
                            finish()
                            LoginActivity.open(currActivity)
                        }
                    }
                }
            })
    }

    /**
     * Disposing the composite releases the subscriptions it holds, including any logout or AWS
     * request still pending.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
        // The shared socket outlives this screen, so its listeners go with it; a recreated home
        // registers its own.
        AppSession.mSocket?.run {
            off("dislikePost", dislikePost)
            off("likePost", likePost)
            off("likePostComment", likePostComment)
            off("newPostPublished", newPostPublished)
            off("invitationReceived", invitationReceived)
            off("invitationAccepted", invitationAccepted)
            off("invitationCancelled", invitationCancelled)
            off("invitationRejected", invitationRejected)
            off("unfriendUser", unfriendUser)
            off("userFollowers", userFollowers)
            off("userFollowings", userFollowings)
            off("newMessage", newMessage)
            off("sharePost", sharePost)
            off("commentPost", commentPost)
        }
    }

    /**
     * The first back press switches to Feeds and arms the flag; a second press within 2000 ms
     * exits. Example: a press at 0 s shows Feeds, and a press at 1.5 s leaves. A press at 2.5 s
     * instead shows Feeds again and re-arms the flag. Handler() binds to the main thread's looper,
     * so the reset runs on the UI thread.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        doubleBackToExitPressedOnce = true
        selectTab(1)
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }

    /**
     * Passes every result on to all fragments attached to the manager, so they see results of
     * requests started through this activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.fragments.forEach { fragment ->
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Takes the first socket argument as a JSON string and hands it to the UI thread. optInt
     * yields 0 for a missing key. Example: {"post_id":12,"likes":5} calls updateLikes with post 12
     * and 5 likes, along with the raw payload. No count is adjusted locally; the payload's number
     * is forwarded as is.
     */
    private val likePost = Emitter.Listener { args: Array<out Any> ->
        try {
            val message = if (args.isNotEmpty()) args[0]?.toString() else null
            currActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (message != null) {
                        Log.e("trafficUpdate", message)
                        val jsonObject = JSONObject(message)
                        val likes = jsonObject.optInt("likes")
                        val postId = jsonObject.optInt("post_id")
                        PostMethods.updateLikes(db, disposable, postId, likes, message)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Forwards the payload's share count for its post_id to PostMethods. A missing key arrives as
     * 0.
     */
    private val sharePost = Emitter.Listener { args: Array<out Any> ->
        try {
            val message = if (args.isNotEmpty()) args[0]?.toString() else null
            currActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (message != null) {
                        Log.e("sharePost", message)
                        val jsonObject = JSONObject(message)
                        val shares = jsonObject.optInt("shares")
                        val postId = jsonObject.optInt("post_id")
                        PostMethods.updateShareCount(db, disposable, postId, shares)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Forwards the payload's comment count for its post_id to PostMethods. A missing key arrives
     * as 0.
     */
    private val commentPost = Emitter.Listener { args: Array<out Any> ->
        try {
            val message = if (args.isNotEmpty()) args[0]?.toString() else null
            currActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (message != null) {
                        Log.e("commentPost", message)
                        val jsonObject = JSONObject(message)
                        val comments = jsonObject.optInt("comments")
                        val postId = jsonObject.optInt("post_id")
                        PostMethods.updateCommentCount(db, disposable, postId, comments)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the same updateLikes call as likePost. The payload's likes value is passed whether the
     * event is a like or a dislike.
     */
    private val dislikePost = Emitter.Listener { args: Array<out Any> ->
        try {
            val message = if (args.isNotEmpty()) args[0]?.toString() else null
            currActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (message != null) {
                        Log.e("dislikePost", message)
                        val jsonObject = JSONObject(message)
                        val likes = jsonObject.optInt("likes")
                        val postId = jsonObject.optInt("post_id")
                        PostMethods.updateLikes(db, disposable, postId, likes, message)

                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Logs the payload and does nothing else.
     */
    private val likePostComment = Emitter.Listener { args: Array<out Any> ->
        try {
            val message = if (args.isNotEmpty()) args[0]?.toString() else null
            currActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (message != null) {
                        Log.e("likePostComment", message)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Re-broadcasts the raw JSON locally under the action "new_post", with the string in the
     * "data" extra. appContext!! throws if the application context is null.
     */
    private val newPostPublished = Emitter.Listener { args: Array<out Any> ->
        try {
            val message = if (args.isNotEmpty()) args[0]?.toString() else null
            currActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (message != null) {
                        Log.e("newPostPublished", message)
                        val local = Intent("new_post")
                        local.putExtra("data", message)
                        LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(local)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Relays the raw payload as a local broadcast whose action matches the socket event name, with
     * the JSON in "data". The listeners below, through userFollowings, follow the same pattern,
     * each under its own event name.
     */
    private val invitationReceived = Emitter.Listener { args: Array<out Any> ->
        try {
            val message = if (args.isNotEmpty()) args[0]?.toString() else null
            currActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (message != null) {
                        Log.e("invitationReceived", message)
                        val local = Intent("invitationReceived")
                        local.putExtra("data", message)
                        LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(local)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Local broadcast action "invitationAccepted"; the raw JSON goes in "data".
     */
    private val invitationAccepted = Emitter.Listener { args: Array<out Any> ->
        try {
            val message = if (args.isNotEmpty()) args[0]?.toString() else null
            currActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (message != null) {
                        Log.e("invitationAccepted", message)
                        val local = Intent("invitationAccepted")
                        local.putExtra("data", message)
                        LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(local)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Local broadcast action "invitationCancelled"; the raw JSON goes in "data".
     */
    private val invitationCancelled = Emitter.Listener { args: Array<out Any> ->
        try {
            val message = if (args.isNotEmpty()) args[0]?.toString() else null
            currActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (message != null) {
                        Log.e("invitationCancelled", message)
                        val local = Intent("invitationCancelled")
                        local.putExtra("data", message)
                        LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(local)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Local broadcast action "invitationRejected"; the raw JSON goes in "data".
     */
    private val invitationRejected = Emitter.Listener { args: Array<out Any> ->
        try {
            val message = if (args.isNotEmpty()) args[0]?.toString() else null
            currActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (message != null) {
                        Log.e("invitationRejected", message)
                        val local = Intent("invitationRejected")
                        local.putExtra("data", message)
                        LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(local)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Local broadcast action "unfriendUser"; the raw JSON goes in "data".
     */
    private val unfriendUser = Emitter.Listener { args: Array<out Any> ->
        try {
            val message = if (args.isNotEmpty()) args[0]?.toString() else null
            currActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (message != null) {
                        Log.e("unfriendUser", message)
                        val local = Intent("unfriendUser")
                        local.putExtra("data", message)
                        LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(local)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Local broadcast action "userFollowers"; the raw JSON goes in "data".
     */
    private val userFollowers = Emitter.Listener { args: Array<out Any> ->
        try {
            val message = if (args.isNotEmpty()) args[0]?.toString() else null
            currActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (message != null) {
                        Log.e("userFollowers", message)
                        val local = Intent("userFollowers")
                        local.putExtra("data", message)
                        LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(local)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Local broadcast action "userFollowings"; the raw JSON goes in "data".
     */
    private val userFollowings = Emitter.Listener { args: Array<out Any> ->
        try {
            val message = if (args.isNotEmpty()) args[0]?.toString() else null
            currActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (message != null) {
                        Log.e("userFollowings", message)
                        val local = Intent("userFollowings")
                        local.putExtra("data", message)
                        LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(local)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Handles chat messages only when the cached user is the sender or the receiver. Such a
     * message is stored, becomes the last message of the conversation's friend row, and is then
     * broadcast as "new_message". If the cached user or its data is null, the id checks fail and
     * the message is dropped.
     */
    private val newMessage = Emitter.Listener { args: Array<out Any> ->
        try {
            val message = if (args.isNotEmpty()) args[0]?.toString() else null
            currActivity.runOnUiThread {
                if (message != null) {
                    Log.e("newMessage", message)
                    val jsonObject = JSONObject(message)
                    val sender_id = jsonObject.getInt("sender_id")
                    val receiver_id = jsonObject.getInt("receiver_id")
                    // Example: if the user id is 7, a message from 9 to 7 passes and one from 9 to
                    // 4 is dropped.
                    if (sender_id == user?.data?.id || receiver_id == user?.data?.id){
                        saveNewMessageIntoDb(message)
                        val parsedMessage = createMessageObject(jsonObject)
                        // The friend row is keyed by the other party's id. With user 7, a message
                        // from 7 to 9 updates friend 9, and a message from 9 to 7 also updates
                        // friend 9. The !! assertions assume Gson filled createdAt and both ids.
                        if (parsedMessage.senderId == user?.data?.id){
                            FriendsMethods.updateLastMessage(db,MessageConverters.fromObject(parsedMessage)!!,parsedMessage.createdAt!!,parsedMessage.receiverId!!)
                        } else {
                            FriendsMethods.updateLastMessage(db,MessageConverters.fromObject(parsedMessage)!!,parsedMessage.createdAt!!,parsedMessage.senderId!!)
                        }
                        val local = Intent("new_message")
                        local.putExtra("data", message)
                        LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(local)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stores the returned AWS data in preferences. A null body stores nothing, so the next
     * onCreate requests it again. A non-null body with null data throws at the !!.
     */
    private fun fetchAWSSetting() {
        var client =
            AppClient.client.getAWSSetting(AppSession.deviceId, deviceType, locale)
        ClientResponse<BaseResponse<Aws>>().getRxResponse(disposable, client, currActivity, null, false,
            object :
                APIResponse<BaseResponse<Aws>> {
                override fun onResponse(body: BaseResponse<Aws>?) {
                    when (body) {
                        null -> return
                        else -> {
                            val awsResource = body.data
                            appContext?.let { AppPreferences.getInstance(appContext).saveAWSSetting(awsResource!!)}

                        }
                    }
                }
            })
    }

    /**
     * Reconnects the shared socket whenever the screen comes back, if it dropped. Unlike onCreate,
     * this assumes the socket exists, so a null socket throws here.
     */
    override fun onResume() {
        super.onResume()
        val mSocket = AppSession.mSocket
        if (!mSocket!!.connected()) {
            mSocket.connect()
        }
    }


    /**
     * Uses Gson's reflective mapping of the whole JSON object onto Message. It is separate from
     * the field-by-field copy made for the database.
     */
    private fun createMessageObject(jsonObject: JSONObject): Message {
        val type: Type = object : TypeToken<Message>() {}.getType()
        return Gson().fromJson<Message>(jsonObject.toString(), type)
    }

    /**
     * Copies fields by hand from the payload into a new Message and inserts it. id, sender_id,
     * receiver_id, created_at and message are read with get methods, which throw JSONException
     * when a key is missing. Media fields are read only when media_type is present, and optString
     * gives "" for any of them that is absent.
     */
    private fun saveNewMessageIntoDb(message: String) {
        val jsonObject = JSONObject(message)
        val sender_id = jsonObject.getInt("sender_id")
        val receiver_id = jsonObject.getInt("receiver_id")
        val messageObject = Message()
        messageObject.id = jsonObject.getInt("id")
        messageObject.senderId = jsonObject.getInt("sender_id")
        messageObject.receiverId = jsonObject.getInt("receiver_id")
        messageObject.createdAt = jsonObject.getString("created_at")
        messageObject.message = jsonObject.getString("message")
        if (jsonObject.has("media_type")) {
            messageObject.mediaType = jsonObject.getString("media_type")
            messageObject.originalFilename = jsonObject.optString("original_filename")
            messageObject.directory = jsonObject.optString("directory")
            messageObject.filename = jsonObject.optString("filename")
            messageObject.extension = jsonObject.optString("extension")
            messageObject.duration = jsonObject.optString("duration")
            messageObject.size = jsonObject.optString("size")
        }
        MessageMethods.insertMessage(db, messageObject)
    }


    /**
     * homeActivity holds the instance that most recently ran onCreate.
     */
    companion object {
        var homeActivity: Activity? = null
        /**
         * Starts home with NEW_TASK and CLEAR_TASK, so it replaces every activity in the task.
         * flag picks the tab: open(x, 3) lands on Profile, and a value outside 1–3 selects none.
         */
        fun open(currActivity: Activity, flag: Int) {
            val intent = Intent(currActivity, HomeActivity::class.java)
            intent.putExtra("flag", flag)
            intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            currActivity.startActivity(intent)
        }
    }

    private val REQUEST_CODE_REPORT_POST = 1111
}
