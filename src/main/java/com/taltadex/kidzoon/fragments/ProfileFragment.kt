/*
 * Shows the signed-in user's own profile and the lists of people linked to it. onCreateView reads
 * the user id from AppPreferences, wires the click handlers and loads the first tab; onResume then
 * fetches the profile through AppClient and fills the header. A tab tap swaps a child fragment
 * into profile_container, and a count tap opens a full-screen dialog that fetchPage fills page by
 * page. The dialog state (listType, page, query, arrFriends, totalCount, isLoading) is shared by
 * listDialog, the scroll listener, SearchTextWatcher and the response callback, and every request
 * joins disposable, which onDestroy disposes.
 */
package com.taltadex.kidzoon.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.activities.HomeActivity
import com.taltadex.kidzoon.adapters.SearchAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.models.FriendData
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

import kotlinx.android.synthetic.main.fragment_profile.view.*

/**
 * The profile tab: the signed-in user's own profile (counts, level, avatar and cover), the
 * Timeline / Videos / Photos tabs, the lists of friends, followers and following, and the drawer.
 */
class ProfileFragment : Fragment(), View.OnClickListener {

    /**
     * List dialog kinds for listDialog; SearchTextWatcher reads them.
     */
    val TYPE_FRIEND = 1
    // listDialog and fetchPage treat any value other than TYPE_FOLLOWERS and TYPE_FOLLOWING as the
    // friends list, so the three values must stay distinct.
    val TYPE_FOLLOWERS = 2
    val TYPE_FOLLOWING = 3

    /** The search text of the open list dialog, set by SearchTextWatcher. */
    var query = ""

    // Set in onCreateView from activity!!, which throws if the fragment is not attached; the
    // colors, dialogs and requests below all rely on it being set first.
    private lateinit var currActivity: Activity
    // The inflated fragment_profile layout; the synthetic view accessors used throughout are
    // looked up on it, so no view work can run before onCreateView.
    private lateinit var rootView: View
    // Every request of this fragment is handed to getRxResponse together with this container;
    // onDestroy disposes it.
    lateinit var disposable: CompositeDisposable
    // The last profile answer; it is null until the first viewUserProfile response, and
    // setUserData returns early while it is null.
    private var viewUser: ViewUser? = null
    // Falls back to 0 when no user details are stored; viewUserProfile then sends nothing, while
    // the tabs and the lists still pass 0.
    private var userId = 0

    // The dialog of the last listDialog call; because it is lateinit, the dismiss, scroll and
    // refresh handlers assume a dialog has been opened first.
    lateinit var dialog: Dialog
    // The content view of that dialog; the fetchPage callback looks up the refresh, load-more and
    // empty views in it.
    lateinit var dialogView: View
    // Adapter over arrFriends; after each page, fetchPage hands it the list and the current query
    // through setFilter.
    lateinit var mAdapter: SearchAdapter
    // The list the open dialog shows; fetchPage picks both the endpoint and the empty-state image
    // and text from it.
    private var listType = TYPE_FRIEND
    // Rows of all pages loaded so far; they are cleared on opening and when a page-1 answer
    // arrives, and appended to for later pages.
    private var arrFriends = ArrayList<Friend>()
    // The list size the server reports, or 0 when it is absent; the scroll listener stops asking
    // for pages once arrFriends.size reaches it.
    private var totalCount = 0
    // The page of the next or running request, starting at 1; the scroll listener increments it
    // and fetchFriendsList resets it.
    private var page = 1
    // Set by fetchPage and cleared only in its onResponse; while it is true, the scroll listener
    // asks for no further page.
    private var isLoading = false

    // Order matters here: rootView and currActivity must exist before setListener and selectedTab
    // touch views and colors, and userId must be read before selectedTab passes it to the tab
    // fragment.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false)
        currActivity = activity!!
        disposable = CompositeDisposable()
        userId = AppPreferences.getInstance(MyApplication.appContext).userDetails?.data?.id ?: 0
        setListener()
        // Starts on the Timeline tab; the header is filled later, in onResume.
        selectedTab(1)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Read again on every return, so changes made in the drawer's screens show.
        viewUserProfile()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the requests that getRxResponse added to this container.
        disposable.dispose()
    }

    private fun setListener() {
        // All seven views share this fragment as their listener, and onClick tells them apart by
        // view id.
        rootView.ivMenu.setOnClickListener(this)
        rootView.llTimeLine.setOnClickListener(this)
        rootView.llVideo.setOnClickListener(this)
        rootView.llPhotos.setOnClickListener(this)
        rootView.llFriend.setOnClickListener(this)
        rootView.llFollower.setOnClickListener(this)
        rootView.llFollowing.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The as? cast yields null when HomeActivity.homeActivity is not a HomeActivity, and
            // the tap then does nothing; ids not listed fall through with no action.
            R.id.ivMenu -> (HomeActivity.homeActivity as? HomeActivity)?.openDrawer()
            R.id.llTimeLine -> selectedTab(1)
            R.id.llVideo -> selectedTab(2)
            R.id.llPhotos -> selectedTab(3)
            // Each count row opens a new list dialog of its own type.
            R.id.llFriend -> listDialog(TYPE_FRIEND)
            R.id.llFollower -> listDialog(TYPE_FOLLOWERS)
            R.id.llFollowing -> listDialog(TYPE_FOLLOWING)
        }
    }

    /**
     * Every tab is reset to grey before the chosen one is coloured red and its fragment loaded.
     */
    private fun selectedTab(tabNo: Int) {
        val grey = ContextCompat.getColor(currActivity, R.color.colorDarkGrey)
        val red = ContextCompat.getColor(currActivity, R.color.colorRed)
        // All three tabs are reset before one is highlighted, so only one tab shows red, whichever
        // was selected before.
        rootView.ivTimeLine.setImageResource(R.drawable.timeline_unselected)
        rootView.tvTimeLine.setTextColor(grey)
        rootView.viewTimeline.setBackgroundColor(grey)
        rootView.ivVideo.setImageResource(R.drawable.video_gray)
        rootView.tvVideo.setTextColor(grey)
        rootView.viewVideo.setBackgroundColor(grey)
        rootView.ivPhotos.setImageResource(R.drawable.photo_gray)
        rootView.tvPhotos.setTextColor(grey)
        rootView.viewPhoto.setBackgroundColor(grey)

        // Any number other than 2 or 3 selects the Timeline, so selectedTab(1) and an unknown
        // value behave alike; each call builds a new child fragment.
        val fragment: Fragment = when (tabNo) {
            2 -> {
                rootView.ivVideo.setImageResource(R.drawable.video_selected)
                rootView.tvVideo.setTextColor(red)
                rootView.viewVideo.setBackgroundColor(red)
                VideoFragment.create(userId, 1)
            }
            3 -> {
                rootView.ivPhotos.setImageResource(R.drawable.photo_selected)
                rootView.tvPhotos.setTextColor(red)
                rootView.viewPhoto.setBackgroundColor(red)
                PhotosFragment.create(userId, 1)
            }
            else -> {
                rootView.ivTimeLine.setImageResource(R.drawable.timeline_selected)
                rootView.tvTimeLine.setTextColor(red)
                rootView.viewTimeline.setBackgroundColor(red)
                TimelineFragment.create(userId, 1)
            }
        }
        // replace removes the previous tab fragment from profile_container, so only one tab's
        // content exists at a time; commit schedules the change rather than running it at once.
        childFragmentManager.beginTransaction().replace(R.id.profile_container, fragment).commit()
    }

    // Requests the user's profile with the session headers; a non-null answer is stored and the
    // header is redrawn, while with userId 0 nothing is sent and the header keeps its values.
    private fun viewUserProfile() {
        if (userId == 0) return
        val single = AppClient.client.viewUserProfile(AppSession.deviceId, AppSession.deviceType, AppSession.locale, userId)
        ClientResponse<BaseResponse<ViewUser>>().getRxResponse(disposable, single, currActivity, this, false,
            object : APIResponse<BaseResponse<ViewUser>> {
                override fun onResponse(response: BaseResponse<ViewUser>?) {
                    if (response != null) {
                        viewUser = response.data
                        setUserData()
                    }
                }
            })
    }

    @SuppressLint("SetTextI18n")
    private fun setUserData() {
        // A local copy is needed because a mutable property cannot be smart-cast to non-null.
        val viewUser = viewUser ?: return
        rootView.tvProfileName.text = viewUser.name
        // A username gets an @ prefix, so "kid1" shows as "@kid1"; a null username shows an empty
        // text.
        rootView.tvId.text = viewUser.username?.let { "@$it" } ?: ""
        rootView.tvFriends.text = viewUser.friends.toString()
        rootView.tvFollowers.text = viewUser.followers.toString()
        rootView.tvFollowing.text = viewUser.following.toString()
        // The localized word and the number are joined with a space, e.g. "Level 3" when
        // R.string.level is "Level" and level is 3.
        rootView.tvProfileLevel.text = getString(R.string.level) + " " + viewUser.level
        // Only the exact string "male" gets the male placeholder; "female", null or any other
        // value gets the female one.
        val placeholder = if (viewUser.gender == "male") R.drawable.ic_male else R.drawable.ic_female
        setImage(rootView.ivUser, Constants.USER_IMAGE_URL + viewUser.image, placeholder)
        setImage(rootView.ivCoverImage, Constants.USER_IMAGE_URL + viewUser.cover_image, R.drawable.profile_bg)
        // The level badge comes from the stored user details, not from this profile answer, and
        // stays as it is when no levels are stored.
        val levels = AppPreferences.getInstance(MyApplication.appContext).userDetails?.data?.levels
        if (levels != null) {
            AppUtils.setPicassoImage(Constants.LEVEL_URL + levels.image, rootView.ivPremium, R.drawable.ic_crown_drawer)
        }
    }

    /**
     * The first pass loads from Picasso's cache only, so a cached image shows at once; the
     * callback then loads the URL again from the network.
     */
    private fun setImage(imageView: ImageView, url: String, placeholder: Int) {
        // With OFFLINE the first request reads only the cache; on a miss onError fires and
        // ReloadImageCallback fetches the same URL, so the image is loaded either way.
        Picasso.get()
            .load(url)
            .networkPolicy(NetworkPolicy.OFFLINE)
            .placeholder(placeholder)
            .into(imageView, ReloadImageCallback(imageView, url, placeholder))
    }

    /**
     * The friends, followers or following list, with search, paging and pull-to-refresh.
     */
    private fun listDialog(type: Int) {
        // The shared list state is reset first, so a new dialog never shows the rows, query or
        // page of an earlier one.
        listType = type
        page = 1
        query = ""
        arrFriends.clear()

        // Every call builds a new Dialog and view and overwrites dialog and dialogView, so the
        // callbacks read the newest ones.
        dialog = Dialog(currActivity, R.style.DialogAnimationStyle)
        dialogView = currActivity.layoutInflater.inflate(R.layout.dialog_list, null)
        dialog.setContentView(dialogView)
        // Back presses and outside touches don't close it; the Cancel text dismisses it.
        dialog.setCancelable(false)
        // Friends is the title for TYPE_FRIEND and for any other value.
        dialogView.findViewById<TextView>(R.id.tvDialogTitle).text = getString(
            when (type) {
                TYPE_FOLLOWERS -> R.string.followers
                TYPE_FOLLOWING -> R.string.following
                else -> R.string.friends
            }
        )

        val mLayout = LinearLayoutManager(currActivity)
        val recycler = dialogView.findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = mLayout
        // The adapter gets arrFriends itself along with the query, which was just reset.
        mAdapter = SearchAdapter(currActivity, arrFriends, query)
        recycler.adapter = mAdapter
        recycler.addOnScrollListener(object : LoadMoreScrollListener(mLayout) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {
                // A page is requested only when none is in flight and fewer rows are held than
                // totalCount; e.g. with 20 of 45 rows loaded after page 1, page becomes 2 and is
                // fetched.
                if (!isLoading && arrFriends.size < totalCount) {
                    page++
                    dialogView.findViewById<LinearLayout>(R.id.load_more).visibility = View.VISIBLE
                    fetchPage()
                }
            }
        })
        // Dismissing leaves the list state as it is; the next listDialog resets it.
        dialogView.findViewById<TextView>(R.id.tvCancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<EditText>(R.id.etSearch).addTextChangedListener(SearchTextWatcher(this, type))
        // Pull-to-refresh reloads from page 1 with the current query, and that answer replaces the
        // rows.
        dialogView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener { fetchFriendsList() }

        // The first page is requested before the dialog is shown.
        fetchFriendsList()
        val window = dialog.window
        // Full screen, anchored at the bottom, on a transparent window background.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setGravity(Gravity.BOTTOM)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Loads the first page of the open list for the current query (on opening, on a search and on
     * refresh); the page-1 answer replaces the list.
     */
    fun fetchFriendsList() {
        page = 1
        fetchPage()
    }

    // Any type other than followers or following uses searchFriends; the answer is folded into
    // arrFriends.
    private fun fetchPage() {
        // Set before the request is built, so the scroll listener holds off until the answer
        // clears it.
        isLoading = true
        val client = AppClient.client
        val single = when (listType) {
            TYPE_FOLLOWERS -> client.followers(AppSession.deviceId, AppSession.deviceType, AppSession.locale, userId, query, page)
            TYPE_FOLLOWING -> client.following(AppSession.deviceId, AppSession.deviceType, AppSession.locale, userId, query, page)
            else -> client.searchFriends(AppSession.deviceId, AppSession.deviceType, AppSession.locale, userId, query, page)
        }
        // page is copied because the scroll listener or a search can change it before the answer
        // arrives; the callback uses the page this request asked for to choose between replacing
        // and appending.
        val requestedPage = page
        ClientResponse<BaseResponse<FriendData>>().getRxResponse(disposable, single, currActivity, this, false,
            object : APIResponse<BaseResponse<FriendData>> {
                override fun onResponse(response: BaseResponse<FriendData>?) {
                    // The refresh and load-more indicators are cleared on every answer, even a
                    // null one.
                    isLoading = false
                    dialogView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                    dialogView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                    if (response == null) return
                    val friends = response.data.data
                    // A missing total counts as 0, which stops further paging.
                    totalCount = response.data.total ?: 0
                    // A page-1 answer replaces the rows and later pages append, e.g. page 2 with
                    // 20 friends after 20 held gives 40.
                    if (requestedPage == 1) arrFriends.clear()
                    // A null page adds nothing, but the adapter and the empty view are still
                    // refreshed.
                    if (friends != null) arrFriends.addAll(friends)
                    mAdapter.setFilter(arrFriends, query)
                    // The empty view appears only when no rows are held at all, with an image and
                    // text chosen by the list type; it is hidden again as soon as any row is held.
                    if (arrFriends.isEmpty()) {
                        dialogView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                        val (image, text) = when (listType) {
                            TYPE_FOLLOWERS -> Pair(R.drawable.no_follower, R.string.no_follower_found)
                            TYPE_FOLLOWING -> Pair(R.drawable.no_following, R.string.no_following_found)
                            else -> Pair(R.drawable.no_friends, R.string.no_friends_found)
                        }
                        dialogView.findViewById<ImageView>(R.id.ivNoImage).setImageResource(image)
                        dialogView.findViewById<TextView>(R.id.tvNomsg).text = getString(text)
                    } else {
                        dialogView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                    }
                }
            })
    }

    /**
     * Picasso callback that loads the same url into the view again after the first load succeeds or
     * fails.
     */
    class ReloadImageCallback(private val imageView: ImageView, private val url: String, private val placeHolder: Int) : Callback {
        override fun onSuccess() {
            Picasso.get()
                .load(url)
                .placeholder(placeHolder)
                .into(imageView)
        }

        /**
         * After a cache miss, this same request without the offline policy is what loads the image
         * from the network.
         */
        override fun onError(e: Exception?) {
            Picasso.get()
                .load(url)
                .placeholder(placeHolder)
                .into(imageView)
        }
    }

    /**
     * Closes the given dialog on click.
     */
    class DismissDialogListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

    /**
     * Search watcher for the friends, followers and following lists.
     */
    class SearchTextWatcher(private val fragment: ProfileFragment,
                            private val type: Int) : TextWatcher {
        // Refetches the list one second after the search text changes
        override fun afterTextChanged(s: Editable?) {
            // Each edit posts a new fetch, and none is cancelled. Every branch calls fetchFriendsList;
            // any other type fetches nothing.
            if(type==fragment.TYPE_FRIEND){
                // Handler() binds to the looper of the calling thread, the main thread for an
                // EditText's watcher; after a second, fetchFriendsList uses whatever query holds
                // by then.
                Handler().postDelayed(object: Runnable{
                    override fun run() {
                        fragment.fetchFriendsList()
                    }
                },1000L)
            }else if(type==fragment.TYPE_FOLLOWERS){
                Handler().postDelayed(object: Runnable{
                    override fun run() {
                        fragment.fetchFriendsList()
                    }
                },1000L)
            }else if(type==fragment.TYPE_FOLLOWING){
                Handler().postDelayed(object: Runnable{
                    override fun run() {
                        fragment.fetchFriendsList()
                    }
                },1000L)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Runs before afterTextChanged, so the delayed fetch reads the latest text.
            fragment.query = s.toString()
        }
    }
}
