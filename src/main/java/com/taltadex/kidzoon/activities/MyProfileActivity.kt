/*
 * Shows one user's profile, picked by the "id" extra, and lets the signed-in user befriend,
 * follow, accept, decline or unfriend that user. onCreate reads the stored signed-in user, then
 * getExtra starts viewUserProfile; its response fills viewUser, which setUserData turns into the
 * header, the counters and the green, red and grey action buttons. Button taps first change
 * viewUser's flags locally, redraw through setUserData and send the matching request; local
 * broadcasts received between onResume and onPause change the same flags. listDialog opens a
 * paged, searchable list of friends, followers or followings that shares the page, query and
 * arrFriends fields. onBackPressed returns doSomeAction and the id to the caller.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.siyamed.shapeimageview.RoundedImageView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.DbMethods.FriendsMethods
import com.taltadex.kidzoon.Room.DbMethods.MessageMethods
import com.taltadex.kidzoon.adapters.SearchAdapter
import com.taltadex.kidzoon.fragments.PhotosFragment
import com.taltadex.kidzoon.fragments.TimelineFragment
import com.taltadex.kidzoon.fragments.VideoFragment
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.models.Data
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.models.FriendData
import com.taltadex.kidzoon.models.User
import com.taltadex.kidzoon.models.ViewUser
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.LoadMoreScrollListener
import com.taltadex.kidzoon.utils.MyApplication

import io.reactivex.disposables.CompositeDisposable

import org.json.JSONObject

/**
 * Implements View.OnClickListener so that the one onClick below handles every view that
 * setListener registers.
 */
class MyProfileActivity : LocalizeActivity(), View.OnClickListener {

    /**
     * Created in onCreate before any request starts, handed to every getRxResponse call, and
     * disposed in onDestroy.
     */
    lateinit var disposable: CompositeDisposable
    lateinit var db: AppDatabase
    /**
     * The signed-in user's stored details, read once in onCreate. getExtra compares its data id
     * with userId, and the receiver requires each payload's room_id to equal that id before it
     * acts.
     */
    private var user: User? = null
    /**
     * The profile on screen. It stays null until viewUserProfile answers, so until then the `?.`
     * reads in onClick compare null with 0 or 1, which never matches, and most buttons do nothing.
     */
    private var viewUser: ViewUser? = null
    /**
     * Read from the "id" extra with 0 as the default. A value of 0 makes getExtra skip both the
     * profile load and the first tab.
     */
    private var userId = 0
    val currActivity: Activity = this
    var currContext = MyApplication.getAppContext()

    /**
     * Set to true only when a request is accepted or declined, and handed back to the caller in
     * onBackPressed.
     */
    private var doSomeAction = false

    /**
     * These three values choose which list listDialog opens and which fetch function its scroll,
     * search and refresh handlers call.
     */
    val TYPE_FRIEND = 1
    val TYPE_FOLLOWERS = 2
    val TYPE_FOLLOWING = 3
    /**
     * Replaced on each listDialog call. The fetch callbacks write into dialogView, so they rely on
     * listDialog having assigned it first.
     */
    lateinit var dialog: Dialog
    lateinit var dialogView: View
    /**
     * Rebuilt for each list dialog over arrFriends. Every fetch callback hands it the current list
     * and query through setFilter.
     */
    lateinit var mAdapter: SearchAdapter
    /**
     * The total that the last list response reported. onLoadMore asks for another page only while
     * arrFriends holds fewer rows. For example, with a total of 45, a list of 40 fetches again and
     * a list of 45 stops.
     */
    private var totalCount = 0
    /**
     * Cleared by each list response. onLoadMore only fetches while it is false.
     */
    private var isLoading = false
    /**
     * One list shared by all three dialog types. listDialog empties it, a page 1 response replaces
     * its contents, and later pages append to it.
     */
    private var arrFriends = ArrayList<Friend>()
    /**
     * The search text sent with each list request and passed to the adapter. listDialog resets it
     * to an empty string for each new dialog.
     */
    var query = ""
    /**
     * A 1-based page number. Opening a dialog, typing and refreshing reset it to 1, and onLoadMore
     * raises it by one.
     */
    private var page = 1
    /**
     * Passed to getRxResponse as its progress flag. It is true only for the first load of a
     * dialog; scrolling, searching and refreshing set it to false.
     */
    private var isProgressBar = true

    private var REQUEST_CODE_REPORT_POST = 1111

    /**
     * These four values choose which confirmation alertDialog builds.
     */
    val FRIEND_TO = 1
    val UNFRIEND_TO = 2
    val FOLLOW = 3
    val UNFOLLOW = 4

    companion object {
        /**
         * Starts the screen for a result. The "id" key must match the one getExtra reads, and the
         * reply comes from onBackPressed under the keys "doSomeAction" and "id".
         */
        fun open(currActivity: Activity, userId: Int?, requestCode: Int) {
            val intent = Intent(currActivity, MyProfileActivity::class.java)
            intent.putExtra("id", userId)
            currActivity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * The order of these steps matters. disposable must exist before getExtra starts a request,
     * and user must be loaded before getExtra compares ids.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_profile)

        disposable = CompositeDisposable()
        db = AppDatabase.getAppDataBase(MyApplication.getAppContext())!!
        user = AppPreferences.getInstance(MyApplication.getAppContext()).userDetails

        getExtra()
        setToolbar()
        setListener()
    }

    override fun onResume() {
        super.onResume()

        // The receiver listens to seven action names. Registering here and removing it in onPause
        // means updates arrive only while the screen is in front.
        val intentFilter = IntentFilter()

        intentFilter.addAction("invitationReceived")
        intentFilter.addAction("invitationAccepted")
        intentFilter.addAction("invitationCancelled")
        intentFilter.addAction("invitationRejected")
        intentFilter.addAction("unfriendUser")
        intentFilter.addAction("userFollowers")
        intentFilter.addAction("userFollowings")

        LocalBroadcastManager.getInstance(MyApplication.getAppContext())
                .registerReceiver(receiver, intentFilter)
    }

    // Unregistered here and registered again in onResume, so each resume adds no second copy.
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(receiver)
    }

    /**
     * Hides the title row when the app bar is fully collapsed and shows it again once the bar
     * moves off that position. The isShow flag makes each change of visibility happen only once
     * per transition.
     */
    private fun setToolbar() {
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {

            internal var isShow = true
            internal var scrollRange = -1

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // The total range is read once, on the first callback. verticalOffset runs from 0
                // when expanded down to minus that range when collapsed.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }
                // For example, with a range of 300, an offset of -300 sums to 0, so the title is
                // hidden and isShow becomes true. A later offset of -120 then shows it once and
                // clears the flag.
                if (scrollRange + verticalOffset == 0) {
                    findViewById<RelativeLayout>(R.id.rlTitle).visibility = View.GONE
                    isShow = true
                } else if (isShow) {
                    findViewById<RelativeLayout>(R.id.rlTitle).visibility = View.VISIBLE
                    isShow = false
                }
            }
        })
    }

    /**
     * Sends taps on the three tabs, the three action buttons, back, and the three counters to
     * onClick.
     */
    private fun setListener() {
        findViewById<LinearLayout>(R.id.llTimeLine).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llVideo).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llPhotos).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llRed).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llGreen).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llGrey).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivBtnBack).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llFriend).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llFollower).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llFollowing).setOnClickListener(this)
    }

    /**
     * A userId of 0 means no extra was given, so neither the profile nor a tab is loaded.
     */
    private fun getExtra() {
        userId = intent.getIntExtra("id", 0)

        if (userId != 0) {

            // On the user's own profile the friend-request row is hidden. For example, if the
            // stored id is 42 and the extra is 42, the row is hidden; any other extra shows it.
            if (user != null && user!!.data != null && userId == user!!.data!!.id) {
                findViewById<LinearLayout>(R.id.llFriendRequest).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.llFriendRequest).visibility = View.VISIBLE
            }

            viewUserProfile()
            selectedTab(1)
        }
    }

    /**
     * Replaces whatever fragment sits in profile_container, so each tab tap builds a new fragment,
     * even when the same tab is tapped again.
     */
    private fun changeFragment(tabName: String, fragment: Fragment) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()

        transaction.replace(R.id.profile_container, fragment)
        transaction.commit()
    }

    /**
     * First paints all three tabs grey, then paints the chosen one red and loads its fragment. A
     * tabNo outside 1 to 3 leaves every tab grey and the fragment unchanged.
     */
    private fun selectedTab(tabNo: Int) {

        findViewById<ImageView>(R.id.ivTimeLine).setImageDrawable(ContextCompat.getDrawable(currActivity, R.drawable.timeline_unselected))

        findViewById<TextView>(R.id.tvTimeLine).setTextColor(ContextCompat.getColor(currActivity, R.color.colorDarkGrey))

        findViewById<View>(R.id.viewTimeline).setBackgroundColor(ContextCompat.getColor(currActivity, R.color.colorDarkGrey))

        findViewById<ImageView>(R.id.ivVideo).setImageDrawable(ContextCompat.getDrawable(currActivity, R.drawable.video_gray))

        findViewById<TextView>(R.id.tvVideo).setTextColor(ContextCompat.getColor(currActivity, R.color.colorDarkGrey))

        findViewById<View>(R.id.viewVideo).setBackgroundColor(ContextCompat.getColor(currActivity, R.color.colorDarkGrey))

        findViewById<ImageView>(R.id.ivPhotos).setImageDrawable(ContextCompat.getDrawable(currActivity, R.drawable.photo_gray))

        findViewById<TextView>(R.id.tvPhotos).setTextColor(ContextCompat.getColor(currActivity, R.color.colorDarkGrey))

        findViewById<View>(R.id.viewPhoto).setBackgroundColor(ContextCompat.getColor(currActivity, R.color.colorDarkGrey))

        when (tabNo) {

            1 -> {
                // Each tab's fragment is created for the profile's userId.
                changeFragment("", TimelineFragment.create((userId), 2))
                findViewById<ImageView>(R.id.ivTimeLine).setImageDrawable(ContextCompat.getDrawable(currActivity, R.drawable.timeline_selected))

                findViewById<TextView>(R.id.tvTimeLine).setTextColor(ContextCompat.getColor(currActivity, R.color.colorRed))

                findViewById<View>(R.id.viewTimeline).setBackgroundColor(ContextCompat.getColor(currActivity, R.color.colorRed))
            }
            2 -> {
                changeFragment("", VideoFragment.create((userId), 2))
                findViewById<ImageView>(R.id.ivVideo).setImageDrawable(ContextCompat.getDrawable(currActivity, R.drawable.video_selected))

                findViewById<TextView>(R.id.tvVideo).setTextColor(ContextCompat.getColor(currActivity, R.color.colorRed))

                findViewById<View>(R.id.viewVideo).setBackgroundColor(ContextCompat.getColor(currActivity, R.color.colorRed))
            }
            3 -> {
                changeFragment("", PhotosFragment.create((userId), 2))
                findViewById<ImageView>(R.id.ivPhotos).setImageDrawable(ContextCompat.getDrawable(currActivity, R.drawable.photo_selected))

                findViewById<TextView>(R.id.tvPhotos).setTextColor(ContextCompat.getColor(currActivity, R.color.colorRed))

                findViewById<View>(R.id.viewPhoto).setBackgroundColor(ContextCompat.getColor(currActivity, R.color.colorRed))
            }
        }

    }

    /**
     * Redraws the whole header from viewUser. It runs after the profile loads and after every
     * local change of state. If viewUser is null, Kotlin's toString on the null counts writes the
     * text "null".
     */
    private fun setUserData() {
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout).title = viewUser?.name
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout).expandedTitleGravity = Gravity.CENTER

        findViewById<TextView>(R.id.tvProfileName).text = viewUser?.name
        if (viewUser?.username != null) {
            findViewById<TextView>(R.id.tvId).text = viewUser?.username.toString()
        }
        findViewById<TextView>(R.id.tvFriends).text = viewUser?.friends.toString()
        findViewById<TextView>(R.id.tvFollowers).text = viewUser?.followers.toString()
        findViewById<TextView>(R.id.tvFollowing).text = viewUser?.following.toString()
        findViewById<TextView>(R.id.tvProfileLevel).text = currActivity.getString(R.string.level) + " " + viewUser?.level.toString()

        // Both image addresses are built by appending the stored file name to the shared base URL.
        val userImageUrl = Constants.USER_IMAGE_URL + viewUser?.image
        val userCoverImageUrl = Constants.USER_IMAGE_URL + viewUser?.cover_image

        // Only the exact value "male" picks the male placeholder. Any other value, including null,
        // uses the female one.
        if (viewUser?.gender == "male") {
            AppUtils.setPicassoImage(userImageUrl, findViewById<RoundedImageView>(R.id.ivUser), R.drawable.ic_male)
        } else {
            AppUtils.setPicassoImage(userImageUrl, findViewById<RoundedImageView>(R.id.ivUser), R.drawable.ic_female)
        }

        AppUtils.setPicassoImage(userCoverImageUrl, findViewById<RoundedImageView>(R.id.ivCoverImage), R.drawable.profile_bg)

        // A follow flag other than 0 or 1 leaves the red button as it was.
        when (viewUser?.is_following) {
            0 -> prepareUIForFollow()
            1 -> prepareUIForUnFollow()
        }
        // Friendship outranks invitation state. For a non-friend, invited=0 and received=0 gives
        // "add friend", invited=1 and received=0 gives "cancel", and received=1 gives accept and
        // decline whatever invited holds. Any other combination keeps the add-friend look set by
        // prepareUiForNonFriend.
        if (viewUser?.is_friend == 1) {
            prepareUiForFriend()
        } else {
            prepareUiForNonFriend()
            if (viewUser?.is_invited == 0 && viewUser?.is_invitation_received == 0) {
                prepareUIForAddFriend()
            } else if (viewUser?.is_invited == 1 && viewUser?.is_invitation_received == 0) {
                prepareUIForCancelFriend()
            } else if (viewUser?.is_invitation_received == 1) {
                prepareUIForAcceptAndDeclineFriend()
            }
        }
    }


    /**
     * Disposes the container that every request of this screen was added to.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBtnBack -> onBackPressed()

            R.id.llTimeLine -> selectedTab(1)

            R.id.llVideo -> selectedTab(2)

            R.id.llPhotos -> selectedTab(3)

            // All three counters open their list only when the viewed user is a friend.
            R.id.llFriend -> {
                if (viewUser?.is_friend == 1) {
                    listDialog(TYPE_FRIEND)
                }
            }

            R.id.llFollower -> {
                if (viewUser?.is_friend == 1) {
                    listDialog(TYPE_FOLLOWERS)
                }
            }

            R.id.llFollowing -> {
                if (viewUser?.is_friend == 1) {
                    listDialog(TYPE_FOLLOWING)
                }
            }

            // The branches follow the same decision order as setUserData, so the action always
            // matches the label shown on the green button.
            R.id.llGreen -> {
                if (viewUser?.is_friend == 1) {
                    alertDialog(UNFRIEND_TO)
                } else if ((viewUser?.is_invited == 0) && (viewUser?.is_invitation_received == 0)) {
                    // Both flags are already 0 on this branch. The request itself is sent only if
                    // the dialog is confirmed.
                    viewUser?.is_invitation_received = 0
                    alertDialog(FRIEND_TO)
                } else if ((viewUser?.is_invited == 1) && (viewUser?.is_invitation_received == 0)) {
                    // Withdrawing an invitation clears both flags before the request, so
                    // setUserData at the end shows "add friend" again.
                    viewUser?.is_invited = 0
                    viewUser?.is_invitation_received = 0
                    cancelRequest()
                } else if ((viewUser?.is_invitation_received == 1)) {
                    // Accepting a request raises the viewed user's friend count, raises the
                    // signed-in user's stored count as well, and saves it back to preferences.
                    // doSomeAction then tells the caller that something changed.
                    viewUser?.is_friend = 1
                    viewUser?.friends = viewUser?.friends!! + 1
                    val user = AppPreferences.getInstance(MyApplication.getAppContext()).userDetails
                    var userData: Data? = null
                    if (user != null) {
                        userData = user.data
                    }
                    if (userData != null) {
                        userData.friends = userData.friends!! + 1
                    }
                    user!!.data = userData
                    AppPreferences.getInstance(currContext).saveUserDetails(user)

                    doSomeAction = true
                    acceptRequest()
                }
                // Redraws after any branch, including the dialog branches, whose state changes
                // happen later when the dialog is confirmed.
                setUserData()
            }

            // Opens the follow or unfollow confirmation based on the current flag. Any other value
            // does nothing.
            R.id.llRed -> {
                when (viewUser?.is_following) {
                    0 -> alertDialog(FOLLOW)
                    1 -> alertDialog(UNFOLLOW)
                }
            }

            // Declining clears both invitation flags, which setUserData maps to the add-friend
            // state, and marks the screen as changed for the caller.
            R.id.llGrey -> {
                viewUser?.is_invited = 0
                viewUser?.is_invitation_received = 0
                doSomeAction = true
                rejectRequest()
                setUserData()
            }
        }
    }

    /**
     * Builds one confirmation from dialog_alert. show() returns the dialog before its views are
     * filled in, so the texts and buttons are set on the live dialog, and the window is styled at
     * the end.
     */
    private fun alertDialog(type: Int) {

        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(currActivity)
        val inflater: LayoutInflater = currActivity.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_alert, null)

        alertDialog.setView(dialogView)
        alertDialog.setCancelable(true)
        val dialog: AlertDialog = alertDialog.show()

        // The string resources carry "[x]" or "[y]" markers that are replaced with the profile
        // name and then parsed with Html.fromHtml. For example, a template like "Unfriend [x]"
        // with the name Sam becomes "Unfriend Sam".
        if (type == UNFRIEND_TO) {
            dialogView.findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.ic_unfriend_alert)
            dialogView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.unfriend_to)

            val unfriend_to: String = getString(R.string.unfriend_to)
            val unfriend_alert_msg: String = getString(R.string.unfriend_alert_msg)

            val uf_to = unfriend_to.replace("[x]", viewUser?.name.toString())
            val uf_alert = unfriend_alert_msg.replace("[y]", viewUser?.name.toString())

            val unfriendMsg = unfriend_to.replace(unfriend_to, uf_to)
            val unfriendAlertMsg = unfriend_alert_msg.replace(unfriend_alert_msg, uf_alert)

            dialogView.findViewById<TextView>(R.id.tvTitle).text = Html.fromHtml(unfriendMsg)
            dialogView.findViewById<TextView>(R.id.tvMsg).text = Html.fromHtml(unfriendAlertMsg)

            // The friendship is dropped locally and redrawn without waiting for the server. When
            // unFriendUser's response arrives, it removes local data and closes the screen.
            dialogView.findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
                unFriendUser()
                viewUser?.is_friend = 0
                setUserData()
                dialog.dismiss()
            }

            // Cancel button
            dialogView.findViewById<TextView>(R.id.btnCancel).setOnClickListener(UnfriendCancelListener(dialog))

        } else if (type == FRIEND_TO) {
            dialogView.findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.ic_friend_request_alert)

            val friendAlertMsg = getString(R.string.friend_alert_msg)
            val fr_alert = friendAlertMsg.replace("[x]", viewUser?.name.toString())
            val friendRequestAlertMsg = friendAlertMsg.replace(friendAlertMsg, fr_alert)

            dialogView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.friend_request)
            dialogView.findViewById<TextView>(R.id.tvMsg).text = Html.fromHtml(friendRequestAlertMsg)

            // Setting is_invited to 1 makes setUserData show the cancel state on the green button.
            dialogView.findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
                sendRequest()
                viewUser?.is_invited = 1
                setUserData()
                dialog.dismiss()
            }

            dialogView.findViewById<TextView>(R.id.btnCancel).setOnClickListener(FriendRequestCancelListener(dialog))

        } else if (type == UNFOLLOW) {
            dialogView.findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.ic_unfollow_alert)

            val unfollowAlertMsg: String = getString(R.string.unfollow_alert_msg)

            val msg = unfollowAlertMsg.replace("[x]", viewUser?.name.toString())

            val unfollowMsg = unfollowAlertMsg.replace(unfollowAlertMsg, msg)
            dialogView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.unfollow)
            dialogView.findViewById<TextView>(R.id.tvMsg).text = Html.fromHtml(unfollowMsg)

            // The follower count is lowered by one locally. A later userFollowers broadcast
            // overwrites it with the count from the payload.
            dialogView.findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
                unFollowUser()
                viewUser?.is_following = 0
                viewUser?.followers = viewUser?.followers!! - 1
                setUserData()
                dialog.dismiss()
            }

            dialogView.findViewById<TextView>(R.id.btnCancel).setOnClickListener(UnfollowCancelListener(dialog))

        } else if (type == FOLLOW) {
            dialogView.findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.ic_follow_alert)

            val follow_to: String = getString(R.string.follow_to)
            val follow_alert_msg: String = getString(R.string.follow_alert_msg)

            val f_to = follow_to.replace("[x]", viewUser?.name.toString())
            val f_alert = follow_alert_msg.replace("[y]", viewUser?.name.toString())

            val followMsg = follow_to.replace(follow_to, f_to)
            val followAlertMsg = follow_alert_msg.replace(follow_alert_msg, f_alert)

            dialogView.findViewById<TextView>(R.id.tvTitle).text = Html.fromHtml(followMsg)
            dialogView.findViewById<TextView>(R.id.tvMsg).text = Html.fromHtml(followAlertMsg)

            // Confirm button
            dialogView.findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
                // Mirrors unfollow. The follow flag and the follower count change at once, before
                // any reply.
                followUser()
                viewUser?.is_following = 1
                viewUser?.followers = viewUser?.followers!! + 1
                setUserData()
                dialog.dismiss()
            }

            // Cancel button
            dialogView.findViewById<TextView>(R.id.btnCancel).setOnClickListener(FollowCancelListener(dialog))
        }

        // Sizes the window to its content, centres it and makes the background transparent so that
        // only the inflated layout shows.
        dialog.window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window!!.setGravity(Gravity.CENTER)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Turns the red button into a follow action.
     */
    private fun prepareUIForFollow() {
        findViewById<ImageView>(R.id.ivRed).setImageResource(R.drawable.ic_follow)
        findViewById<TextView>(R.id.tvRed).text = getString(R.string.follow)
    }

    /**
     * Turns the red button into an unfollow action with the close icon.
     */
    private fun prepareUIForUnFollow() {
        findViewById<ImageView>(R.id.ivRed).setImageResource(R.drawable.close)
        findViewById<TextView>(R.id.tvRed).text = getString(R.string.unfollow)
    }

    /**
     * Shows only the green button, labelled "add friend".
     */
    private fun prepareUIForAddFriend() {
        findViewById<LinearLayout>(R.id.llGrey).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llGreen).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivGreen).setImageResource(R.drawable.ic_add_friend)
        findViewById<TextView>(R.id.tvGreen).text = getString(R.string.add_friend)
    }

    /**
     * Changes only the icon and the text. Visibility comes from prepareUiForNonFriend, which
     * setUserData always calls first.
     */
    private fun prepareUIForCancelFriend() {
        findViewById<ImageView>(R.id.ivGreen).setImageResource(R.drawable.close)
        findViewById<TextView>(R.id.tvGreen).text = getString(R.string.cancel)
    }

    /**
     * The only state that shows all three buttons: green accepts and grey declines.
     */
    private fun prepareUIForAcceptAndDeclineFriend() {
        findViewById<LinearLayout>(R.id.llGrey).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llGreen).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivGreen).setImageResource(R.drawable.ic_add_friend)
        findViewById<TextView>(R.id.tvGreen).text = getString(R.string.accept)
        findViewById<ImageView>(R.id.ivGrey).setImageResource(R.drawable.close)
        findViewById<TextView>(R.id.tvGrey).text = getString(R.string.decline)
    }

    /**
     * For a friend, green becomes "unfriend" and grey is hidden. The red button still reflects the
     * follow flag.
     */
    private fun prepareUiForFriend() {
        findViewById<LinearLayout>(R.id.llGreen).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llRed).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llGrey).visibility = View.GONE
        findViewById<TextView>(R.id.tvGreen).text = currActivity.getString(R.string.unfriend)
        findViewById<ImageView>(R.id.ivGreen).setImageResource(R.drawable.close)
        when (viewUser?.is_following) {
            0 -> prepareUIForFollow()
            1 -> prepareUIForUnFollow()
        }
    }

    /**
     * Resets the buttons to the add-friend look. setUserData may then override the green button
     * for a pending invitation.
     */
    private fun prepareUiForNonFriend() {
        findViewById<LinearLayout>(R.id.llGreen).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llRed).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llGrey).visibility = View.GONE
        findViewById<ImageView>(R.id.ivGreen).setImageResource(R.drawable.ic_add_friend)
        findViewById<TextView>(R.id.tvGreen).text = getString(R.string.add_friend)
        when (viewUser?.is_following) {
            0 -> prepareUIForFollow()
            1 -> prepareUIForUnFollow()
        }
    }

    /**
     * Each action carries a JSON string in the "data" extra. Invitation and unfriend events act
     * only when room_id equals the signed-in user's id and the other party equals viewUser.id. Any
     * parse error, such as a missing key, is caught and printed, and nothing changes.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            try {
                when (intent.action) {
                    "invitationCancelled" -> {
                        val data = intent.getStringExtra("data")
                        val dataObject = JSONObject(data.toString())
                        // For cancelled and received invitations, the other party is the sender,
                        // from_user_id. The local userId here shadows the field.
                        val userId = dataObject.getInt("from_user_id")
                        val roomId = dataObject.getInt("room_id")
                        // For example, if the signed-in user is 7 and viewing 42, a payload of
                        // {from_user_id: 42, room_id: 7} matches, and a room_id of 8 is ignored.
                        if ((user != null) && (user?.data != null) && (roomId == (user?.data!!.id))) {
                            if ((viewUser != null)) {
                                if (userId == viewUser!!.id) {
                                    viewUser?.is_invited = 0
                                    viewUser?.is_invitation_received = 0
                                    setUserData()
                                }
                            }
                        }
                    }
                    "invitationReceived" -> {
                        val data = intent.getStringExtra("data")
                        val dataObject = JSONObject(data.toString())
                        val userId = dataObject.getInt("from_user_id")
                        val roomId = dataObject.getInt("room_id")
                        if ((user != null) && (user?.data != null) && (roomId == (user?.data!!.id))) {
                            if ((viewUser != null)) {
                                if (userId == viewUser!!.id) {
                                    // Only the received flag is set, which makes setUserData show
                                    // accept and decline.
                                    viewUser?.is_invitation_received = 1
                                    setUserData()
                                }
                            }
                        }
                    }
                    "invitationAccepted" -> {
                        val data: String? = intent.getStringExtra("data")
                        val dataObject = JSONObject(data.toString())
                        // For accepted, rejected and unfriend events, the other party is
                        // to_user_id rather than from_user_id.
                        val userId = dataObject.getInt("to_user_id")
                        val roomId = dataObject.getInt("room_id")
                        if ((user != null) && (user?.data != null) && (roomId == (user?.data!!.id))) {
                            if ((viewUser != null)) {
                                if (userId == viewUser!!.id) {
                                    // Acceptance makes the two users friends and clears both
                                    // invitation flags. The friend counter is not changed here.
                                    viewUser?.is_friend = 1
                                    viewUser?.is_invited = 0
                                    viewUser?.is_invitation_received = 0
                                    setUserData()
                                }
                            }
                        }
                    }
                    "invitationRejected" -> {
                        val data: String? = intent.getStringExtra("data")
                        val dataObject = JSONObject(data.toString())
                        val userId = dataObject.getInt("to_user_id")
                        val roomId = dataObject.getInt("room_id")
                        if ((user != null) && (user?.data != null) && (roomId == (user?.data!!.id))) {
                            if ((viewUser != null)) {
                                if (userId == viewUser!!.id) {
                                    viewUser?.is_invited = 0
                                    viewUser?.is_invitation_received = 0
                                    setUserData()
                                }
                            }
                        }
                    }
                    "unfriendUser" -> {
                        val data = intent.getStringExtra("data")
                        val dataObject = JSONObject(data.toString())
                        val userId = dataObject.getInt("to_user_id")
                        val roomId = dataObject.getInt("room_id")
                        if ((user != null) && (user?.data != null) && (roomId == (user?.data!!.id))) {
                            if ((viewUser != null)) {
                                if (userId == viewUser!!.id) {
                                    // The other side ended the friendship, so all three flags go
                                    // to 0 and the screen returns to add-friend.
                                    viewUser?.is_friend = 0
                                    viewUser?.is_invited = 0
                                    viewUser?.is_invitation_received = 0
                                    setUserData()
                                }
                            }
                        }
                    }
                    "userFollowers" -> {
                        val data = intent.getStringExtra("data")
                        val dataObject = JSONObject(data.toString())
                        // Follower updates skip the room_id check. They need only the user_id to
                        // match the profile, and they replace the count with the value in the
                        // payload.
                        val userId = dataObject.getInt("user_id")
                        if ((viewUser != null)) {
                            if (userId == viewUser!!.id) {
                                viewUser?.followers = dataObject.getInt("followers")
                                findViewById<TextView>(R.id.tvFollowers).text = viewUser?.followers.toString()
                            }
                        }
                    }
                    "userFollowings" -> {
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Each of these four listeners only dismisses the dialog it was built with.
     */
    private inner class FriendRequestCancelListener internal constructor(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    private inner class UnfriendCancelListener internal constructor(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    private inner class FollowCancelListener internal constructor(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    private inner class UnfollowCancelListener internal constructor(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }








    /**
     * This is the only request here that shows the progress indicator. A reply replaces viewUser
     * and redraws the screen, and a null reply leaves the screen as it was.
     */
    private fun viewUserProfile() {
        val flowable = AppClient.client.viewUserProfile(AppSession.getDeviceId(), AppSession.getDeviceType(), AppSession.getLocale(), userId)

        val clientResponse = ClientResponse<BaseResponse<ViewUser>>()
        clientResponse.getRxResponse(disposable, flowable, currActivity, null, true, object: APIResponse<BaseResponse<ViewUser>>{
            override fun onResponse(baseResponse: BaseResponse<ViewUser>?) {
                if (baseResponse != null) {
                    try {
                        viewUser = baseResponse.data
                        setUserData()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    //Method to follow the user
    private fun followUser() {
        // The follow state and count were already changed before this call, so the reply is not
        // used.
        val flowable = AppClient.client.follow(AppSession.getDeviceId(), AppSession.getDeviceType(), AppSession.getLocale(), userId)

        val clientResponse = ClientResponse<BaseResponse<Blank>>()
        clientResponse.getRxResponse(disposable, flowable, currActivity, null, false, object: APIResponse<BaseResponse<Blank>>{
            override fun onResponse(baseResponse: BaseResponse<Blank>?) {
            }
        })
    }

    //Method to unfollow the user
    private fun unFollowUser() {
        val flowable = AppClient.client.unFollow(AppSession.getDeviceId(), AppSession.getDeviceType(), AppSession.getLocale(), userId)

        val clientResponse = ClientResponse<BaseResponse<Blank>>()
        clientResponse.getRxResponse(disposable, flowable, currActivity, null, false, object: APIResponse<BaseResponse<Blank>>{
            override fun onResponse(baseResponse: BaseResponse<Blank>?) {
            }
        })
    }

    //UnFriend the user
    private fun unFriendUser() {
        // On reply, deletes the stored messages between the two ids and the stored friend entry,
        // then finishes directly. This path closes without going through onBackPressed, so no
        // result extras are set.
        val flowable = AppClient.client.unfriend(AppSession.getDeviceId(), AppSession.getDeviceType(), AppSession.getLocale(), userId)

        val clientResponse = ClientResponse<BaseResponse<Blank>>()
        clientResponse.getRxResponse(disposable, flowable, currActivity, null, false, object: APIResponse<BaseResponse<Blank>>{
            override fun onResponse(baseResponse: BaseResponse<Blank>?) {
                MessageMethods.deleteAllMessageById(db, viewUser!!.id, user!!.data!!.id)
                FriendsMethods.deleteFriend(db, viewUser!!.id)
                finish()
            }
        })
    }

    //Send invite request to specific user
    private fun sendRequest() {
        // The invited flag was already set by the confirm handler, so the reply is not used.
        val flowable = AppClient.client.sendRequest(AppSession.getDeviceId(), AppSession.getDeviceType(), AppSession.getLocale(), userId)

        val clientResponse = ClientResponse<BaseResponse<Blank>>()
        clientResponse.getRxResponse(disposable, flowable, currActivity, null, false, object: APIResponse<BaseResponse<Blank>>{
            override fun onResponse(baseResponse: BaseResponse<Blank>?) {
            }
        })
    }

    //Cancel invite request of specific user
    private fun cancelRequest() {
        // The flags were already cleared in onClick, so the reply is not used.
        val flowable = AppClient.client.cancelRequest(AppSession.getDeviceId(), AppSession.getDeviceType(), AppSession.getLocale(), userId)

        val clientResponse = ClientResponse<BaseResponse<Blank>>()
        clientResponse.getRxResponse(disposable, flowable, currActivity, null, false, object: APIResponse<BaseResponse<Blank>>{
            override fun onResponse(baseResponse: BaseResponse<Blank>?) {
            }
        })
    }

    //Accept invite request of specific user
    private fun acceptRequest() {
        // The friend flag and both counts were already raised in onClick, so the reply is not
        // used.
        val flowable = AppClient.client.acceptRequest(AppSession.getDeviceId(), AppSession.getDeviceType(), AppSession.getLocale(), userId)

        val clientResponse = ClientResponse<BaseResponse<Blank>>()
        clientResponse.getRxResponse(disposable, flowable, currActivity, null, false, object: APIResponse<BaseResponse<Blank>>{
            override fun onResponse(baseResponse: BaseResponse<Blank>?) {
            }
        })
    }

    //Reject invite request of specific user
    private fun rejectRequest() {
        // The flags were already cleared in onClick, so the reply is not used.
        val flowable = AppClient.client.rejectRequest(AppSession.getDeviceId(), AppSession.getDeviceType(), AppSession.getLocale(), userId)

        val clientResponse = ClientResponse<BaseResponse<Blank>>()
        clientResponse.getRxResponse(disposable, flowable, currActivity, null, false, object: APIResponse<BaseResponse<Blank>>{
            override fun onResponse(baseResponse: BaseResponse<Blank>?) {
            }
        })
    }


    /**
     * Loads one page of the profile's friends for the open list dialog, using the current query
     * and page. The same reply handling is repeated for followers and followings, with different
     * endpoints and empty-state art.
     */
    fun fetchFriendsList() {

        val flowable = AppClient.client.searchFriends(AppSession.getDeviceId(), AppSession.getDeviceType(), AppSession.getLocale(), userId, query, page)

        val clientResponse = ClientResponse<BaseResponse<FriendData>>()
        clientResponse.getRxResponse(disposable, flowable, currActivity, null, isProgressBar, object: APIResponse<BaseResponse<FriendData>>{
            override fun onResponse(baseResponse: BaseResponse<FriendData>?) {
                if (baseResponse != null) {
                    try {

                        val data = baseResponse.data

                        // Page 1 comes from opening, search or pull-to-refresh, so it stops the
                        // refresh spinner. Later pages come from scrolling and hide the load-more
                        // footer instead.
                        if (page == 1) {
                            dialogView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                        } else {
                            dialogView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                        }

                        isLoading = false

                        val friends = data.data
                        // The total is what stops onLoadMore. For example, with a total of 45 and
                        // 20 rows held, another page is allowed.
                        totalCount = data.total!!

                        // A null or empty first page clears the whole list and shows the empty
                        // view; an empty later page leaves the rows held.
                        if (page == 1 && (friends == null || friends.isEmpty())) {
                            dialogView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                            arrFriends.clear()
                            mAdapter.setFilter(arrFriends, query)
                            dialogView.findViewById<ImageView>(R.id.ivNoImage).setImageResource(R.drawable.no_friends)
                            dialogView.findViewById<TextView>(R.id.tvNomsg).text = currActivity.getString(R.string.no_friends_found)
                        } else {
                            // Page 1 replaces the list, so a new search never mixes with the
                            // results of an earlier query. Later pages append to it.
                            if (page == 1) {
                                arrFriends.clear()
                            }
                            arrFriends.addAll(friends.orEmpty())
                            mAdapter.setFilter(arrFriends, query)
                            dialogView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }


    /**
     * Same flow as fetchFriendsList against the followers endpoint, with the follower empty art.
     */
    private fun fetchFollowersList() {
        val flowable = AppClient.client.followers(AppSession.getDeviceId(), AppSession.getDeviceType(), AppSession.getLocale(), userId, query, page)

        val clientResponse = ClientResponse<BaseResponse<FriendData>>()
        clientResponse.getRxResponse(disposable, flowable, currActivity, null, isProgressBar, object: APIResponse<BaseResponse<FriendData>>{
            override fun onResponse(baseResponse: BaseResponse<FriendData>?) {
                if (baseResponse != null) {
                    try {

                        val data = baseResponse.data

                        if (page == 1) {
                            dialogView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                        } else {
                            dialogView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                        }

                        isLoading = false

                        val followers = data.data
                        totalCount = data.total!!

                        // A first page that is null or empty clears the rows and shows the empty
                        // view. An empty later page keeps the rows already shown.
                        if (page == 1 && (followers == null || followers.isEmpty())) {
                            dialogView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                            arrFriends.clear()
                            mAdapter.setFilter(arrFriends, query)
                            dialogView.findViewById<ImageView>(R.id.ivNoImage).setImageResource(R.drawable.no_follower)
                            dialogView.findViewById<TextView>(R.id.tvNomsg).text = currActivity.getString(R.string.no_follower_found)
                        } else {
                            if (page == 1) {
                                arrFriends.clear()
                            }
                            arrFriends.addAll(followers.orEmpty())
                            mAdapter.setFilter(arrFriends, query)
                            dialogView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Same flow as fetchFriendsList against the following endpoint, with the following empty art.
     */
    private fun fetchFollowingsList() {
        val flowable = AppClient.client.following(AppSession.getDeviceId(), AppSession.getDeviceType(), AppSession.getLocale(), userId, query, page)

        val clientResponse = ClientResponse<BaseResponse<FriendData>>()
        clientResponse.getRxResponse(disposable, flowable, currActivity, null, isProgressBar, object: APIResponse<BaseResponse<FriendData>>{
            override fun onResponse(baseResponse: BaseResponse<FriendData>?) {
                if (baseResponse != null) {
                    try {

                        val data = baseResponse.data

                        if (page == 1) {
                            dialogView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                        } else {
                            dialogView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                        }

                        isLoading = false

                        val followings = data.data
                        totalCount = data.total!!

                        if (page == 1 && (followings == null || followings.isEmpty())) {
                            dialogView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                            arrFriends.clear()
                            mAdapter.setFilter(arrFriends, query)
                            dialogView.findViewById<ImageView>(R.id.ivNoImage).setImageResource(R.drawable.no_following)
                            dialogView.findViewById<TextView>(R.id.tvNomsg).text = currActivity.getString(R.string.no_following_found)
                        } else {
                            if (page == 1) {
                                arrFriends.clear()
                            }
                            arrFriends.addAll(followings.orEmpty())
                            mAdapter.setFilter(arrFriends, query)
                            dialogView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Back, whether from the system or from ivBtnBack, always returns RESULT_OK with the change
     * flag and the profile id, so the caller can refresh that user.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("doSomeAction", doSomeAction)
        intent.putExtra("id", userId)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Resets the shared paging state, then builds a full-screen list dialog for one type. It
     * starts the first fetch and wires scrolling, searching, refreshing and closing, all of which
     * go through the same fetch function.
     */
    private fun listDialog(type: Int) {

        // These resets must come before the first fetch, which reads page, query and
        // isProgressBar.
        page = 1
        query = ""
        arrFriends.clear()
        isProgressBar = true

        dialog = Dialog(currActivity, R.style.DialogAnimationStyle)
        dialogView = currActivity.layoutInflater.inflate(R.layout.dialog_list, null)
        dialog.setContentView(dialogView)
        // The dialog cannot be dismissed by back or an outside tap; only tvCancel closes it.
        dialog.setCancelable(false)

        if (type == TYPE_FOLLOWERS) {
            fetchFollowersList()
            dialogView.findViewById<TextView>(R.id.tvDialogTitle).text = getString(R.string.followers)
        } else if (type == TYPE_FOLLOWING) {
            fetchFollowingsList()
            dialogView.findViewById<TextView>(R.id.tvDialogTitle).text = getString(R.string.following)
        } else if (type == TYPE_FRIEND) {
            fetchFriendsList()
            dialogView.findViewById<TextView>(R.id.tvDialogTitle).text = getString(R.string.friends)
        }

        val mLayout = LinearLayoutManager(currActivity)
        dialogView.findViewById<RecyclerView>(R.id.recycler).layoutManager = mLayout
        mAdapter = SearchAdapter(currActivity, arrFriends, query)
        dialogView.findViewById<RecyclerView>(R.id.recycler).adapter = mAdapter

        // Loads the next page when the list nears its end. It asks only if no load is pending and
        // fewer rows are held than the reported total. For example, with a total of 45 and 40
        // rows, page goes from 2 to 3.
        dialogView.findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object : LoadMoreScrollListener(mLayout) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {
                when (type) {
                    TYPE_FOLLOWERS -> {
                        if ((!isLoading) && (arrFriends != null) && (arrFriends.size < totalCount)) {
                            page++
                            isProgressBar = false
                            fetchFollowersList()
                        }
                    }
                    TYPE_FOLLOWING -> {
                        if ((!isLoading) && (arrFriends != null) && (arrFriends.size < totalCount)) {
                            page++
                            isProgressBar = false
                            fetchFollowingsList()
                        }
                    }
                    TYPE_FRIEND -> {
                        if ((!isLoading) && (arrFriends != null) && (arrFriends.size < totalCount)) {
                            page++
                            isProgressBar = false
                            fetchFriendsList()
                        }
                    }
                }
            }
        })

        dialogView.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            dialog.dismiss()
        }

        dialogView.findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Every keystroke sends a new page 1 request with the full text. The rows are replaced
            // when that reply arrives, not here.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                query = s.toString()
                page = 1
                isProgressBar = false
                when (type) {
                    TYPE_FOLLOWERS -> {
                        fetchFollowersList()
                    }
                    TYPE_FOLLOWING -> {
                        fetchFollowingsList()
                    }
                    TYPE_FRIEND -> {
                        fetchFriendsList()
                    }
                }
            }
        })

        // Pull-to-refresh empties the rows at once, then reloads page 1 with the current query.
        // That reply turns the spinner off.
        dialogView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            arrFriends.clear()
            mAdapter.setFilter(arrFriends, query)
            page = 1
            isProgressBar = false
            when (type) {
                TYPE_FOLLOWERS -> {
                    fetchFollowersList()
                }
                TYPE_FOLLOWING -> {
                    fetchFollowingsList()
                }
                TYPE_FRIEND -> {
                    fetchFriendsList()
                }
            }
        }

        // Fills the screen, anchors the dialog to the bottom and removes the default window
        // background.
        val window = dialog.window
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setGravity(Gravity.BOTTOM)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }
}
