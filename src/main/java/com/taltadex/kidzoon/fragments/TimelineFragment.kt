/*
 * Shows one user's timeline of posts in a paged list with pull-to-refresh, and offers an action
 * dialog for each post. The fragment arguments carry the user id and the open type. onCreateView
 * reads them, fires the first timeline request, then sets up the RecyclerView and the swipe
 * listener. Every request goes through fetchTimelineList, which sends the shared cursor fields
 * createdAt and orderBy, so the scroll listener and the refresh handler set those fields before
 * calling it. Responses fill arrFeeds, the list the FeedsAdapter shows, and all requests are held
 * in one CompositeDisposable that onDestroy disposes.
 */
package com.taltadex.kidzoon.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.DbMethods.PostMethods
import com.taltadex.kidzoon.Room.TypeConverters.MediaConverters
import com.taltadex.kidzoon.activities.CreatePostActivity
import com.taltadex.kidzoon.activities.ReportActivity
import com.taltadex.kidzoon.adapters.FeedsAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.models.Media
import com.taltadex.kidzoon.models.Post
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.MyApplication

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.dialog_manage_post.view.*
import kotlinx.android.synthetic.main.fragment_timeline.view.*

import org.json.JSONArray

class TimelineFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private lateinit var currActivity: Activity
    private var currContext: Context = MyApplication.appContext
    private lateinit var rootView: View
    /**
     * Created in onCreateView and shared with FeedsAdapter and every request, so disposing it in
     * onDestroy drops all of them together.
     */
    lateinit var disposable: CompositeDisposable
    lateinit var feedsAdapter: FeedsAdapter
    lateinit var db: AppDatabase
    private var userId: Int?=null
    private var type: Int?=null

    private var isSwipeRefresh=false
    /**
     * The same list instance is handed to FeedsAdapter, so it is only changed in place (addAll,
     * clear, remove) and never reassigned, and each change is followed by notifyDataSetChanged.
     */
    private var arrFeeds: ArrayList<Post> = ArrayList()
    private var arrDuplicateFeeds: ArrayList<Post> = ArrayList()
    /**
     * createdAt and orderBy form the paging cursor sent with every timeline request, and createdAt
     * is null on the first load. Scrolling to a last post with createdAt X sends (X, "oldest"),
     * while refreshing with a first post's createdAt Y sends (Y, "newest").
     */
    private var createdAt: String? = null
    private var orderBy="oldest"
    private var isScrolling=true
    /**
     * Stays true until the first non-null response, and only that response may switch to the
     * empty-state view.
     */
    private var isFirstTime=true
    private var isProgressBar=true
    private var REQUEST_CODE_REPORT_POST = 1111

    companion object {
        /**
         * Stores both values under "userId" and "openType", the keys getExtra reads back.
         */
        fun create(userId:Int,type:Int): TimelineFragment{
            val fragment=TimelineFragment()
            val bundle = Bundle()
            bundle.putInt("userId", userId)
            bundle.putInt("openType", type)
            fragment.arguments=bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView=inflater.inflate(R.layout.fragment_timeline, container, false)
        // activity!! throws if the fragment has no activity; the reference is kept for the
        // adapter, the dialogs and the requests.
        currActivity=activity!!
        disposable= CompositeDisposable()
        db = AppDatabase.getAppDataBase(MyApplication.appContext)!!
        // Must run after rootView is inflated, because getExtra starts fetchTimelineList, which
        // shows the load_more view inside rootView.
        getExtra()
        initRecycler()
        setListener()
        return rootView
    }

    private fun setListener() {
        rootView.refresh.setOnRefreshListener(this)
    }

    private fun getExtra() {
        // Missing keys default to 0, so userId is never null from here on; it is sent as a string
        // with each request.
        userId= arguments!!.getInt("userId",0)
        type= arguments!!.getInt("openType",0)
        fetchTimelineList()
    }

    private fun initRecycler() {
        val layoutManager=LinearLayoutManager(currActivity)
        rootView.recycler.layoutManager=layoutManager
        feedsAdapter= FeedsAdapter(
            disposable,
            currActivity,
            this@TimelineFragment, arrFeeds
        )
        rootView.recycler.adapter=feedsAdapter
        rootView.recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 0) {
                    //Scrolling down
                    Log.d("SCROLL", "DOWN")
                    val itemPosition = layoutManager.findLastVisibleItemPosition()
                    Log.e("itemPosition", itemPosition.toString())
                    // Load older posts once the last item becomes visible
                    if (itemPosition != RecyclerView.NO_POSITION && itemPosition == arrFeeds.size - 1) {
                        // With 10 posts loaded, a last visible position of 9 equals size - 1, so
                        // post 9's createdAt becomes the cursor for the next, older page.
                        val post = arrFeeds[itemPosition]
                        createdAt = post.createdAt
                        orderBy = "oldest"
                        // isScrolling lets only one page request out at a time. It is set back to
                        // true when the response arrives, so further onScrolled calls at the end
                        // do nothing in between.
                        if (isScrolling) {
                            isProgressBar = false
                            fetchTimelineList()
                            isScrolling = false
                        }
                    }
                } else {
                    //Scrolling up
                    Log.d("SCROLL", "UP")
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    /**
     * Reads userId, createdAt and orderBy at call time, so callers set them first; the result
     * arrives later through the APIResponse callback.
     */
    private fun fetchTimelineList() {
        val responseObservable = AppClient.client.timeline(
            AppSession.deviceId,
            AppSession.deviceType,
            AppSession.locale,
            userId.toString(),
            createdAt, orderBy
        )
        // The footer spinner is hidden when the response, or its failure (null), arrives.
        rootView.load_more.setVisibility(View.VISIBLE)
        ClientResponse<BaseResponse<List<Post>>>().getRxResponse(
            disposable,
            responseObservable,
            currActivity,
            this@TimelineFragment,
            false,
            object : APIResponse<BaseResponse<List<Post>>> {
                override fun onResponse(response: BaseResponse<List<Post>>?) {
                    if (response != null) {
                        rootView.refresh.isRefreshing = false
                        rootView.load_more.setVisibility(View.GONE)
                        val data = response.data
                        // Only the first response decides between the list and the empty-state
                        // view; later responses keep the list visible.
                        if (isFirstTime) {
                            isFirstTime = false
                            if (data != null && !data.isEmpty()) {
                                // Each post's media list is also serialized into strMedia through
                                // MediaConverters before the adapter sees it.
                                for (post in data) {
                                    post.strMedia =
                                        MediaConverters.fromList(post.media!! as ArrayList<Media>)
                                }
                                arrFeeds.addAll(data)
                                isScrolling = true
                                arrFeeds.distinctBy { it.id }
                                feedsAdapter.notifyDataSetChanged()
                                rootView.ll_empty.setVisibility(View.GONE)
                                rootView.tvCreateFirstPost.setVisibility(View.GONE)
                                rootView.recycler.setVisibility(View.VISIBLE)
                            } else {
                                rootView.recycler.setVisibility(View.GONE)
                                rootView.ll_empty.setVisibility(View.VISIBLE)
                                rootView.tvCreateFirstPost.setVisibility(View.GONE)
                                rootView.ivNoImage.setImageResource(R.drawable.no_post)
                                rootView.tvNomsg.setText(getString(R.string.no_data_found))
                            }
                        } else {
                            // Later pages, whether older ones from scrolling or newer ones from
                            // refresh, are appended to the end of arrFeeds.
                            for (post in data!!) {
                                post.strMedia =
                                    MediaConverters.fromList(post.media!! as ArrayList<Media>)
                            }
                            arrFeeds.addAll(data)
                            isScrolling = true
                            // distinctBy keeps the first occurrence of each id, so posts already
                            // in the list win over repeats in the new page. Clearing and refilling
                            // keeps the instance the adapter holds. Ids [5,4,3] plus a page [3,2]
                            // give [5,4,3,2].
                            arrFeeds.distinctBy { it.id }.let { arrFeeds.clear(); arrFeeds.addAll(it) }
                            feedsAdapter.notifyDataSetChanged()
                            rootView.ll_empty.setVisibility(View.GONE)
                            rootView.tvCreateFirstPost.setVisibility(View.GONE)
                            rootView.recycler.setVisibility(View.VISIBLE)
                        }

                    } else {
                        // A null response means the request failed, so the spinners stop and
                        // isScrolling is reset to let the next scroll to the end retry.
                        rootView.refresh.isRefreshing = false
                        rootView.load_more.setVisibility(View.GONE)
                        isScrolling = true
                    }
                }

            })
    }

    override fun onRefresh() {
        fetchNewPost()
    }

    private fun fetchNewPost() {
        // With no posts there is no createdAt to use as a cursor, so the refresh only stops its
        // spinner.
        if(arrFeeds.isNotEmpty()){
            // The top post is taken as the newest one, and "newest" asks for posts after it.
            createdAt=arrFeeds[0].createdAt
            isProgressBar=false
            isSwipeRefresh=true
            orderBy = "newest"
            fetchTimelineList()
        }else{
            rootView.refresh.isRefreshing = false
        }
    }

    /**
     * Builds a bottom dialog for one post. The post's owner sees edit and delete. Anyone else sees
     * report, unless they already reported the post, and sees unfollow when is_following is 1.
     */
    fun managePostDialog(post: Post) {
        var dialog: AlertDialog
        var dialogBuilder = AlertDialog.Builder(currActivity)
        val inflater: LayoutInflater = currActivity.getLayoutInflater()
        val dialogView: View = inflater.inflate(R.layout.dialog_manage_post, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(true)
        // The dialog is shown here and again after its window is styled; visibility and listeners
        // are set on dialogView after this first show.
        dialog = dialogBuilder.show()
        val userDetails = AppPreferences.getInstance(MyApplication.appContext).userDetails
        if (userDetails?.data?.id == post.userId) {
            dialogView.llEditPost.visibility = View.VISIBLE
            dialogView.llDeletePost.visibility = View.VISIBLE
            dialogView.llReport.visibility = View.GONE
            dialogView.llUnfriend.visibility = View.GONE
            dialogView.llUnFollow.visibility = View.GONE
        } else {
            dialogView.llReport.visibility = View.VISIBLE
            if (post.reportData == null) {
                dialogView.llReport.visibility = View.VISIBLE
            } else {
                // Hide the report option if the current user already reported this post
                val jsonArray: JSONArray = JSONArray(post.reportData!!)
                for (i in 0 until jsonArray.length()) {
                    if (userDetails?.data?.id == jsonArray.get(i)) {
                        dialogView.llReport.visibility = View.GONE
                    }
                }
            }
            dialogView.llEditPost.visibility = View.GONE
            dialogView.llDeletePost.visibility = View.GONE
            dialogView.llUnfriend.visibility = View.GONE
            if (post.is_following != null && post.is_following == 1) {
                dialogView.llUnFollow.visibility = View.VISIBLE
            } else {
                dialogView.llUnFollow.visibility = View.GONE
            }
        }
        // Tapping rlMain dismisses the dialog without any action.
        dialogView.rlMain.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })
        dialogView.llReport.setOnClickListener(View.OnClickListener {
            // Opens the report screen for this post with REQUEST_CODE_REPORT_POST as the request
            // code.
            ReportActivity.open(currActivity, post,REQUEST_CODE_REPORT_POST)
            dialog.dismiss()
        })
        dialogView.llEditPost.setOnClickListener(View.OnClickListener {
            CreatePostActivity.open(currActivity,post,2)
            dialog.dismiss()
        })
        dialogView.llDeletePost.setOnClickListener(View.OnClickListener {
            // The Room row is deleted at once, before the server call, while the list entry is
            // removed only once the server answers.
            PostMethods.deletePost(db,post.id!!)
            callDeletePost(post)
            dialog.dismiss()
        })
        // Full-size window, bottom gravity and a transparent background leave only the dialog
        // layout's own content visible.
        dialog.getWindow()?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog.getWindow()?.setGravity(Gravity.BOTTOM)
        dialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

    }

    /**
     * Sends the delete request. Unlike the timeline request, null is passed where the fragment
     * would go.
     */
    private fun callDeletePost(post:Post) {
        val responseObservable = AppClient.client
            .deletePost(AppSession.deviceId,AppSession.deviceType,AppSession.locale,post.id.toString())
        ClientResponse<BaseResponse<Blank>>().getRxResponse(
            disposable,
            responseObservable,
            currActivity,
            null,
            false,
            object : APIResponse<BaseResponse<Blank>> {
                override fun onResponse(response: BaseResponse<Blank>?) {
                    if (response != null) {
                        // remove matches by Post equality against the instance the dialog was
                        // opened with.
                        arrFeeds.remove(post)
                        feedsAdapter.notifyDataSetChanged()
                    }
                }
            })
    }

    /**
     * Required by View.OnClickListener; clicks reaching this fragment do nothing.
     */
    override fun onClick(v: View) {
    }

}
