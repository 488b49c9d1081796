/*
 * Shows a feed of posts, first from the local Room cache and then from the server. onCreateView
 * passes the fragment to PostMethods.getAllPost as listener, and onGetAllPost loads the cached
 * list into arrFeeds and starts fetchPostList. Server pages are serialized and written back to the
 * database, and the shown list changes only through onGetAllPost. One request method serves both
 * directions: the createdAt and orderBy fields act as a cursor, set to the last post with "oldest"
 * when scrolling down and to the first post with "newest" on refresh. A local broadcast receiver,
 * active between onResume and onPause, shows a new-post hint, and a bottom dialog offers per-post
 * actions that depend on who owns the post.
 */
package com.taltadex.kidzoon.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media2.exoplayer.external.upstream.DataSource
import androidx.media2.exoplayer.external.upstream.DefaultDataSourceFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.exoplayer2.SimpleExoPlayer
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.Listeners.OnPostListener
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.DbMethods.PostMethods
import com.taltadex.kidzoon.Room.TypeConverters.MediaConverters
import com.taltadex.kidzoon.activities.BlockUserActivity
import com.taltadex.kidzoon.activities.CreatePostActivity
import com.taltadex.kidzoon.activities.HomeActivity
import com.taltadex.kidzoon.activities.NotificationActivity
import com.taltadex.kidzoon.activities.ReportActivity
import com.taltadex.kidzoon.activities.SearchActivity
import com.taltadex.kidzoon.adapters.FeedsAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.models.Media
import com.taltadex.kidzoon.models.Post
import com.taltadex.kidzoon.models.User
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.MyApplication

import io.reactivex.disposables.CompositeDisposable

import org.json.JSONArray
import org.json.JSONObject

class FeedsFragment : Fragment(), View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener, OnPostListener {
    /**
     * Request code handed to ReportActivity.open when the user reports a post from the manage
     * dialog.
     */
    private var REQUEST_CODE_REPORT_POST = 1111
    /**
     * Single list instance shared with FeedsAdapter, so it is changed in place and followed by
     * notifyDataSetChanged. Index 0 supplies the cursor for newer posts and the last index the
     * cursor for older ones.
     */
    private var arrFeeds = ArrayList<Post>()
    private var rootView: View? = null
    private var simpleExoplayer: SimpleExoPlayer? = null
    private var playbackPosition: Long = 0
    private var msg = ""
    /**
     * Together with createdAt this forms the paging cursor sent to the posts API: "oldest" fetches
     * posts older than createdAt, "newest" posts newer than it.
     */
    private var orderBy = "oldest"
    private var createdAt: String? = null
    /**
     * Sent unchanged with every posts request; nothing in this class assigns it.
     */
    private var hashTag: String = ""
    private var postId: Int? = null
    /**
     * Passed to getRxResponse to choose whether a progress indicator is shown. It is cleared after
     * the cache loads and for every paging or refresh request.
     */
    private var isProgressBar = true
    lateinit var mAdapter: FeedsAdapter
    /**
     * True until a server response arrives. The first response clears the cached posts, and while
     * it stays true each cache load triggers another fetch.
     */
    private var isFirstTime = true
    /**
     * Guards paging so that only one older-page request is started while onScrolled keeps firing.
     * It is cleared when the request starts and set again on a response or a cache load.
     */
    private var isScrolling = true
    private var isSwipeRefresh = false
    private var isDeleting = false
    lateinit var disposable: CompositeDisposable
    private var oldFocusedLayout: View? = null
    private var currentFocusedLayout: View? = null
    private val dataSourceFactory: DataSource.Factory by lazy {
        DefaultDataSourceFactory(MyApplication.appContext, "exoplayer-sample")
    }
    /**
     * Assigned in onCreateView and used for strings, dialogs and opening activities, so no method
     * that reads it may run before the view is created.
     */
    private lateinit var currActivity: Activity
    private var user: User? = null
    lateinit var db: AppDatabase
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The order matters: currActivity, disposable and db must exist before setUserData and
        // getAllPostFromDb use them.
        rootView = inflater.inflate(R.layout.fragment_feeds, container, false)
        this.currActivity = activity as Activity
        disposable = CompositeDisposable()
        db = AppDatabase.getAppDataBase(MyApplication.appContext)!!
        val tvTitle = rootView!!.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = getString(R.string.app_name)
        setUserData()
        // The cached posts come back through onGetAllPost, which relies on mAdapter created in
        // initRecycler.
        getAllPostFromDb()
        setListener()
        initRecycler()
        return rootView
    }

    /**
     * Asynchronous read of all stored posts. The fragment is the listener, so the result arrives
     * in onGetAllPost.
     */
    private fun getAllPostFromDb() {
        PostMethods.getAllPost(disposable, db, this)
    }

    /**
     * Fills the header from the stored user details. Any missing field yields "null" inside the
     * text or URL rather than an exception, because every access is null-safe.
     */
    private fun setUserData() {
        user = AppPreferences.getInstance(MyApplication.appContext).userDetails
        val data = user?.data

        // The badge is hidden when the count is null or 0; a count of 3 shows "3".
        if (data?.unreadNotificationCount == null || data?.unreadNotificationCount == 0) {
            rootView!!.findViewById<TextView>(R.id.tvCount).visibility = View.GONE
        } else {
            rootView!!.findViewById<TextView>(R.id.tvCount).text =
                data?.unreadNotificationCount.toString()
        }

        // tvPostLevel is found through the hierarchy root of tvCount. For level 5 the text is the
        // localized level label, a space, then "5".
        rootView!!.findViewById<TextView>(R.id.tvCount).rootView.findViewById<TextView>(R.id.tvPostLevel).setText(
            "${currActivity.getString(R.string.level)} ${data?.level}"
        )
        // The image URL is the constant prefix followed by the stored file name, with a crown
        // drawable as the placeholder.
        var url = "${Constants.LEVEL_URL}${data?.levels?.image}"

        AppUtils.setPicassoImage(
            url,
            rootView!!.findViewById<TextView>(R.id.tvCount).rootView.findViewById(R.id.ivPremium),
            R.drawable.ic_crown_drawer
        )


        url = "${Constants.USER_IMAGE_URL}${data?.image}"
        // Only the exact string "male" gets the male placeholder. Anything else, including a null
        // gender, gets the female one.
        if ((data?.gender ?: "") == "male")
            AppUtils.setPicassoImage(
                url,
                rootView!!.findViewById<TextView>(R.id.tvCount).rootView.findViewById(R.id.ivPostUser),
                R.drawable.ic_male
            )
        else AppUtils.setPicassoImage(
            url,
            rootView!!.findViewById<TextView>(R.id.tvCount).rootView.findViewById(R.id.ivPostUser),
            R.drawable.ic_female
        )


    }

    /**
     * Sets up the list and the paging trigger. The adapter receives the same arrFeeds instance, so
     * later changes only need a notify.
     */
    private fun initRecycler() {

        val layoutManager = LinearLayoutManager(MyApplication.appContext)
        rootView!!.findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        mAdapter = FeedsAdapter(disposable, currActivity, this, arrFeeds)
        rootView!!.findViewById<RecyclerView>(R.id.recycler).adapter = mAdapter
        rootView!!.findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        // Keeps up to 20 off-screen item views bound instead of rebinding them while scrolling
        // back.
        rootView!!.findViewById<RecyclerView>(R.id.recycler).setItemViewCacheSize(20)
        rootView!!.findViewById<RecyclerView>(R.id.recycler).setDrawingCacheEnabled(true)
        rootView!!.findViewById<RecyclerView>(R.id.recycler)
            .setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH)

        rootView!!.findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Paging is checked only on downward scroll (dy > 0); upward movement is just
                // logged.
                if (dy > 0) {
                    Log.d("SCROLL", "DOWN")
                    val itemPosition = layoutManager.findLastVisibleItemPosition()
                    Log.e("itemPosition", itemPosition.toString())

                    // Reached the last loaded post: load the next (older) page
                    if (itemPosition != RecyclerView.NO_POSITION &&
                        itemPosition == arrFeeds.size - 1
                    ) {
                        // With 10 posts loaded, reaching index 9 sets the cursor to post 9's
                        // createdAt with "oldest". The cursor is updated even while a request is
                        // already running, but a new request is sent only while isScrolling is
                        // true.
                        createdAt = arrFeeds[itemPosition].createdAt
                        orderBy = "oldest"
                        if (isScrolling) {
                            isProgressBar = false
                            fetchPostList()
                            isScrolling = false
                        }
                    }
                } else {
                    Log.d("SCROLL", "UP")
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // When scrolling stops, the first visible post is read. NO_POSITION, which occurs
                // for an empty list, is skipped before indexing arrFeeds.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    val itemPosition = layoutManager.findFirstVisibleItemPosition()
                    Log.e("itemPosition", itemPosition.toString())
                    if (itemPosition != RecyclerView.NO_POSITION) {
                        val feedData = arrFeeds[itemPosition]
                        if (!feedData.strMedia.isNullOrEmpty()) {

                            MediaConverters.toList(feedData.strMedia)


                        }


                    }
                }

            }
        })


    }

    /**
     * Every clickable header and empty-state view shares this fragment as listener, so onClick
     * dispatches on view id.
     */
    private fun setListener() {
        rootView!!.findViewById<ImageView>(R.id.ivSearch).setOnClickListener(this)
        rootView!!.findViewById<ImageView>(R.id.ivMenu).setOnClickListener(this)
        rootView!!.findViewById<RelativeLayout>(R.id.btnNotification).setOnClickListener(this)
        rootView!!.findViewById<FrameLayout>(R.id.flAddStory).setOnClickListener(this)
        rootView!!.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        rootView!!.findViewById<LinearLayout>(R.id.llPhoto).setOnClickListener(this)
        rootView!!.findViewById<LinearLayout>(R.id.llVideo).setOnClickListener(this)
        rootView!!.findViewById<TextView>(R.id.tvNewPost).setOnClickListener(this)
        rootView!!.findViewById<RelativeLayout>(R.id.rlUser).setOnClickListener(this)
        rootView!!.findViewById<TextView>(R.id.tvCreateFirstPost).setOnClickListener(this)

    }

    /**
     * A null view throws here. Unknown ids fall through without any action.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivSearch -> {
                SearchActivity.open(currActivity)
            }
            R.id.ivMenu -> {
                // The drawer and tab switching go through the static HomeActivity reference and
                // run only when it is currently a HomeActivity.
                val mainActivity = HomeActivity.homeActivity
                if (mainActivity is HomeActivity)
                    mainActivity.openDrawer()
            }
            R.id.btnNotification -> {
                NotificationActivity.open(currActivity)
            }
            R.id.flAddStory -> {
                CreatePostActivity.open(currActivity, null)
            }
            // The photo and video entries open post creation with 1 and 2, while the add-story and
            // first-post buttons pass null.
            R.id.llPhoto -> {
                CreatePostActivity.open(currActivity, 1)
            }
            R.id.llVideo -> {
                CreatePostActivity.open(currActivity, 2)
            }
            R.id.tvNewPost -> {
                // Requests newer posts using the first post as cursor, then scrolls to the top
                // where those posts will appear.
                fetchNewPost()
                rootView!!.findViewById<RecyclerView>(R.id.recycler).smoothScrollToPosition(0)
            }
            R.id.rlUser -> {
                var activity = HomeActivity.homeActivity
                if (activity is HomeActivity)
                    activity.selectTab(3)
            }
            R.id.tvCreateFirstPost -> {
                CreatePostActivity.open(currActivity, null)
            }
        }
    }


    /**
     * Single request path for the first load, older pages and newer posts; the direction comes
     * entirely from the current createdAt and orderBy.
     */
    private fun fetchPostList() {
        val single = AppClient.client.posts(
            AppSession.deviceId,
            AppSession.deviceType,
            AppSession.locale,
            createdAt,
            orderBy,hashTag
        )

        // The load-more footer appears only after the first response, so the initial load shows
        // the progress indicator instead.
        if (!isFirstTime)
            rootView!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.VISIBLE
        else
            rootView!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE

        val response = ClientResponse<BaseResponse<List<Post>?>>()
        response.getRxResponse(disposable, single,
            currActivity, this@FeedsFragment,
            isProgressBar,
            object : APIResponse<BaseResponse<List<Post>?>> {
                override fun onResponse(response: BaseResponse<List<Post>?>?) {
                    // A null response changes nothing, so the refresh spinner and footer stay as
                    // they were.
                    if (response != null) {
                        rootView!!.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing =
                            false
                        rootView!!.findViewById<LinearLayout>(R.id.load_more).visibility =
                            View.GONE
                        rootView!!.findViewById<TextView>(R.id.tvNewPost).visibility = View.GONE

                        val data = response.data
                        if (isFirstTime) {
                            // First load replaces the cached posts
                            PostMethods.deletePost(db)
                            isFirstTime = false
                            if (!data.isNullOrEmpty()) {
                                for(post in data)
                                // Serializes each post's media list into strMedia, the string form
                                // kept in the database. A post with null media throws here.
                                post.strMedia = MediaConverters.fromList(post.media!! as ArrayList<Media>)
                                isScrolling = true
                                rootView!!.findViewById<LinearLayout>(R.id.ll_empty).visibility =
                                    View.GONE
                                rootView!!.findViewById<RecyclerView>(R.id.recycler).visibility =
                                    View.VISIBLE
                            } else {
                                // An empty first response switches to the empty-state view with
                                // the welcome message.
                                rootView!!.findViewById<RecyclerView>(R.id.recycler).visibility =
                                    View.GONE
                                rootView!!.findViewById<LinearLayout>(R.id.ll_empty).visibility =
                                    View.VISIBLE
                                rootView!!.findViewById<ImageView>(R.id.ivNoImage)
                                    .setImageResource(R.drawable.no_post)
                                rootView!!.findViewById<TextView>(R.id.tvNomsg)
                                    .setText(getString(R.string.welcome_to_kidzoon))
                            }

                        } else {

                            for (post in data.orEmpty())
                                post.strMedia = MediaConverters.fromList(post.media!! as ArrayList<Media>)

                            isScrolling = true
                            rootView!!.findViewById<LinearLayout>(R.id.ll_empty).visibility =
                                View.GONE
                            rootView!!.findViewById<RecyclerView>(R.id.recycler).visibility =
                                View.VISIBLE
                        }

                        // Runs the same serialization over every returned post again before
                        // saving.
                        for (post in data.orEmpty())
                            post.strMedia = MediaConverters.fromList(post.media!! as ArrayList<Media>)

                        // Only non-empty pages are stored. arrFeeds is not touched here, so new
                        // posts reach the screen only through the listener callback.
                        if(!data.isNullOrEmpty()) {
                            isFirstTime = false
                            PostMethods.insertPost(db, disposable, data as ArrayList<Post>)

                        }
                    }

                }
            })
    }



    override fun onDestroy() {
        super.onDestroy()
        // Cancels the pending database and network subscriptions so their callbacks no longer
        // reach this fragment. A new CompositeDisposable is created in onCreateView.
        disposable.dispose()
    }

    /**
     * Receives the cached posts. A non-null list, even an empty one, replaces arrFeeds and shows
     * the list, but triggers a server fetch only before the first response. A null list always
     * triggers a fetch.
     */
    override fun onGetAllPost(list: List<Post>?) {
        if (list != null) {
            arrFeeds.clear()
            arrFeeds.addAll(list)
            mAdapter.notifyDataSetChanged()
            rootView!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
            rootView!!.findViewById<RecyclerView>(R.id.recycler).visibility = View.VISIBLE
            isProgressBar = false
            isScrolling = true

            if (isFirstTime) {
                fetchPostList()
                isDeleting = false
            }
        } else {
            fetchPostList()
            isDeleting = false

        }
    }

    override fun onRefresh() {
        fetchNewPost()
    }

    /**
     * Newer posts are requested only if something is loaded; with an empty list the spinner is
     * just stopped. For example, if arrFeeds[0] was created at time T, the request asks for posts
     * newer than T.
     */
    private fun fetchNewPost() {
        if (arrFeeds.size > 0) {
            createdAt = arrFeeds[0].createdAt
            isProgressBar = false
            isSwipeRefresh = true
            orderBy = "newest"
            fetchPostList()
        } else
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false

    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered here and unregistered in onPause, so "new_post" broadcasts
        // are handled only while the fragment is resumed.
        val filter = IntentFilter()
        filter.addAction("new_post")
        LocalBroadcastManager.getInstance(MyApplication.appContext)
            .registerReceiver(receiver, filter)
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            try {

                when (intent.action) {
                    "new_post" -> {
                        // Expects a "data" extra holding a JSON string. A missing extra, bad JSON
                        // or a missing key throws inside the try and is only printed.
                        val jsonObj = JSONObject(intent.getStringExtra("data")!!)
                        checkNewPost(jsonObj)
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Shows the "new post" hint when a post for the user's room is not loaded yet
    private fun checkNewPost(jsonObject: JSONObject) {
        val post_id = jsonObject.getInt("post_id")
        val room_id = jsonObject.getInt("room_id")
        // Linear scan of the loaded posts; an already loaded post produces no hint.
        val arrFilter = arrFeeds.filter { it.id == post_id }
        if (arrFilter.isEmpty()) {
            // The hint appears only when the broadcast's room_id equals the current user's id.
            if (user?.data?.id == room_id)
                rootView!!.findViewById<TextView>(R.id.tvNewPost).visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(MyApplication.appContext).unregisterReceiver(receiver)
    }

    /**
     * Builds a full-screen, bottom-aligned dialog whose actions depend on ownership. The owner
     * sees edit and delete, while other users see report, block and possibly unfollow.
     */
    fun managePostDialog(post: Post) {
        val builder = android.app.AlertDialog.Builder(currActivity)
        val v: View = currActivity.layoutInflater.inflate(R.layout.dialog_manage_post, null)
        builder.setView(v)
        builder.setCancelable(true)
        val dialog = builder.show()
        val appPreferences =
            AppPreferences.getInstance(MyApplication.appContext).userDetails

        // Ownership is decided by comparing the stored user id with post.userId.
        if (appPreferences?.data?.id == post.userId) {
            v.findViewById<LinearLayout>(R.id.llEditPost).visibility = View.VISIBLE
            v.findViewById<LinearLayout>(R.id.llDeletePost).visibility = View.VISIBLE
            v.findViewById<LinearLayout>(R.id.llReport).visibility = View.GONE
            v.findViewById<LinearLayout>(R.id.llBlockUser).visibility = View.GONE
            v.findViewById<LinearLayout>(R.id.llUnfriend).visibility = View.GONE
            v.findViewById<LinearLayout>(R.id.llUnFollow).visibility = View.GONE

        } else {
            v.findViewById<LinearLayout>(R.id.llReport).visibility = View.VISIBLE
            if (post.reportData == null)
                v.findViewById<LinearLayout>(R.id.llReport).visibility = View.VISIBLE
            else {
                // reportData is parsed as a JSON array of user ids. Report is hidden once the
                // current id is found, and an element stored as a string such as "12" does not
                // match id 12.
                var jsonArr = JSONArray(post.reportData!!)
                for (i in 0 until jsonArr.length()) {
                    if (appPreferences?.data?.id == jsonArr.get(i)) {
                        v.findViewById<LinearLayout>(R.id.llReport).visibility = View.GONE
                    }
                }
            }
            v.findViewById<LinearLayout>(R.id.llEditPost).visibility = View.GONE
            v.findViewById<LinearLayout>(R.id.llDeletePost).visibility = View.GONE
            v.findViewById<LinearLayout>(R.id.llBlockUser).visibility = View.VISIBLE
            v.findViewById<LinearLayout>(R.id.llUnfriend).visibility = View.GONE

            // Unfollow is offered only when is_following is exactly 1.
            if (post.is_following == 1)
                v.findViewById<LinearLayout>(R.id.llUnFollow).visibility = View.VISIBLE
            else
                v.findViewById<LinearLayout>(R.id.llUnFollow).visibility = View.GONE


        }

        // rlMain fills the whole window, so a tap outside the action rows closes the dialog.
        v.findViewById<RelativeLayout>(R.id.rlMain).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })

        v.findViewById<LinearLayout>(R.id.llBlockUser).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                BlockUserActivity.open(currActivity, post)
                dialog.dismiss()
            }
        })
        v.findViewById<LinearLayout>(R.id.llReport).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ReportActivity.open(currActivity, post, REQUEST_CODE_REPORT_POST)
                dialog.dismiss()
            }
        })

        v.findViewById<LinearLayout>(R.id.llEditPost).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens the editor with the post and the value 2.
                CreatePostActivity.open(currActivity, post, 2)
                dialog.dismiss()
            }
        })
        v.findViewById<LinearLayout>(R.id.llDeletePost).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The post is removed from the local database before the server call, independent
                // of that call's result.
                PostMethods.deletePost(db, post.id!!)
                callDeletePost(post)
                dialog.dismiss()
            }
        })
        val window = dialog.window
        // Full-size window with a transparent background, so the layout's own backdrop and
        // bottom-aligned content show through.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Sends the post id as a string. It passes null instead of the fragment and false for the
     * progress flag, and the reply's content is not used.
     */
    private fun callDeletePost(data: Post) {
        val single = AppClient.client.deletePost(
            AppSession.deviceId,
            AppSession.deviceType,
            AppSession.locale, data.id.toString())

        val response = ClientResponse<BaseResponse<Blank>>()
        response.getRxResponse(disposable, single,
            currActivity, null,
            false,
            object : APIResponse<BaseResponse<Blank>> {
                override fun onResponse(response: BaseResponse<Blank>) {

                }
            })
    }

}
