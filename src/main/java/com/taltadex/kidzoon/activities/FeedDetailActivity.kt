/*
 * Shows one post, loaded from the server by the id in the launching intent, with its author, text,
 * media, likes, privacy icon and comments, and lets the user like it, comment with text, a camera
 * photo or a searched GIF, page through older comments and edit, delete, report or block. The
 * fetched Post is kept in post, and setPostDetails redraws every view from it. Local actions
 * change post in place, store it with PostMethods.insertPost and send the request without waiting
 * for the reply. New comments appear at once under a random local id and are matched to the
 * server's reply by that id. The fields media, gifUrl, strComment and imageMap hold the next
 * comment's content, and arrGif, next and isApiRunning drive GIF paging.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.Listeners.OnCommentListener
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.DbMethods.PostMethods
import com.taltadex.kidzoon.Room.TypeConverters.MediaConverters
import com.taltadex.kidzoon.adapters.CommentsAdapter
import com.taltadex.kidzoon.adapters.FeedsAdapter
import com.taltadex.kidzoon.adapters.GifAdapters
import com.taltadex.kidzoon.adapters.PostDetailsMediaAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.models.Comment
import com.taltadex.kidzoon.models.FriendRequest
import com.taltadex.kidzoon.models.Gif
import com.taltadex.kidzoon.models.LikeDislikeComment
import com.taltadex.kidzoon.models.Media
import com.taltadex.kidzoon.models.Post
import com.taltadex.kidzoon.models.User
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.GetTimeAgo
import com.taltadex.kidzoon.utils.MyApplication
import io.reactivex.disposables.CompositeDisposable

import java.io.File
import java.util.UUID

import kotlinx.android.synthetic.main.activity_feed_detail.*
import kotlinx.android.synthetic.main.dialog_list.view.*
import kotlinx.android.synthetic.main.dialog_manage_post.view.*
import kotlinx.android.synthetic.main.dialog_who_can_see_post.view.*

import org.json.JSONArray
import org.json.JSONObject

class FeedDetailActivity : LocalizeActivity(), View.OnClickListener, OnCommentListener {
    /**
     * Activity reference used as the Context for dialogs, adapters, launches and every request.
     */
    private var currActivity: Activity = this@FeedDetailActivity
    lateinit var db: AppDatabase
    /**
     * Collects the subscriptions that every getRxResponse call in this class is given.
     */
    lateinit var disposable: CompositeDisposable
    /**
     * Null until viewPost replies. After that it is replaced by the report result and changed in
     * place by likes, comments and edits. Every redraw reads from it.
     */
    private var post: Post? = null
    lateinit var commentsAdapter: CommentsAdapter
    /**
     * Read from the "post_id" extra. It is 0 when the extra is missing, and that 0 is still sent
     * to the server.
     */
    private var postId: Int? = null
    private var user: User? = null
    /**
     * Image form fields sent with each comment. The camera result fills five image_* keys here,
     * and the send button and GIF pick clear it first.
     */
    private var imageMap: HashMap<String, String> = HashMap()
    private var videoMap: HashMap<String, String> = HashMap()
    /**
     * Most recent UUID made by createLocalComment; it is sent as the comment's local_id.
     */
    private var localId: String = ""
    /**
     * Attachment for the next local comment. The GIF pick or the camera result sets it, and
     * submitComment resets it to null after each send.
     */
    private var media: Media? = null
    private var strComment: String = ""
    private var youtubeUrl: String = ""
    private var gifUrl: String = ""
    /**
     * Comments shown on screen, handed to commentsAdapter. Every change here is followed by
     * notifyDataSetChanged.
     */
    private var arrComments: ArrayList<Comment> = ArrayList()
    /**
     * Local ids of comments that have been sent but have not yet been confirmed by a non-null
     * server reply.
     */
    private var arrLocalId: ArrayList<String> = ArrayList()
    private var arrFeeds: ArrayList<Post> = ArrayList()
    lateinit var feedsAdapter: FeedsAdapter
    /**
     * Comma-joined friend names built by callGetFriends and shown by visibilityDialog for the
     * except and specific-friends privacy levels.
     */
    private var strFriend: String = ""
    /**
     * GIF search term, page size and paging offset. next starts at 0 and is replaced by the "next"
     * value of each response.
     */
    private var keyword = "exited"
    private var limit = 20
    private var arrGif: ArrayList<Gif> = ArrayList()
    lateinit var mGifAdapters: GifAdapters
    private var next = 0
    /**
     * Set to true by the GIF scroll listener before callGif and set back to false when any reply
     * arrives, so one page is loaded at a time.
     */
    private var isApiRunning = false
    /**
     * Sent to postComments together with the oldest shown created_at when older comments are
     * requested.
     */
    private var orderBy = "oldest"
    /**
     * Visibility dialog; a new one is built on every call to visibilityDialog.
     */
    lateinit var builder: Dialog
    private var createdAt: String = ""
    /**
     * Request codes that onActivityResult checks for report and edit results. Comment edits use
     * the literal 1001 and the camera uses 1002.
     */
    private var REQUEST_CODE_REPORT_POST = 1111
    private var REQUEST_CODE_EDIT_POST = 2222
    /**
     * GIF picker dialog and its view; onGifSelected dismisses it.
     */
    private var dialog: Dialog? = null
    lateinit var dialogView: View
    private var mimeType = ""
    private var fileSize = 0
    /**
     * View of the latest visibility dialog. checkPrivacy writes into it, so the writes must come
     * after visibilityDialog has inflated it.
     */
    lateinit var dialogLangView:View
    private var arrFriends: ArrayList<FriendRequest> = ArrayList()
    private var str = ""


    /**
     * Sets up state in order. db and user are ready before anything reads them. callGif prefetches
     * the first GIF page before the picker is opened. getExtra sets postId before initRecycler
     * reads it with !!. The viewPost reply reaches setPostDetails, and its comment binding needs
     * commentsAdapter, which initRecycler creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.window.statusBarColor = ContextCompat.getColor(this, R.color.colorRed)
        setContentView(R.layout.activity_feed_detail)
        disposable = CompositeDisposable()
        db = AppDatabase.getAppDataBase(MyApplication.appContext)!!
        user = AppPreferences.getInstance(MyApplication.appContext).userDetails
        initializer()
        callGif()
        getExtra()
        setListener()
        initRecycler()
    }

    private fun initializer() {

    }

    /**
     * Reads the id and starts the post request; the reply fills the screen.
     */
    private fun getExtra() {
        postId = intent.getIntExtra("post_id", 0)

        fetchPostDetails()
    }

    /**
     * Creates the comment adapter over arrComments. It needs postId, which is set by getExtra.
     */
    private fun initRecycler() {
        arrComments.clear()
        val mLayoutManager = LinearLayoutManager(currActivity)
        recycler.layoutManager = mLayoutManager
        commentsAdapter = CommentsAdapter(currActivity, this, postId!!, arrComments)
        recycler.adapter = commentsAdapter
    }

    /**
     * Sends every tappable control to this activity's onClick.
     */
    private fun setListener() {
        btn_send.setOnClickListener(this)
        btn_gif.setOnClickListener(this)
        viewMore.setOnClickListener(this)
        btn_Options.setOnClickListener(this)
        llComments.setOnClickListener(this)
        ivShare.setOnClickListener(this)
        btnLikes.setOnClickListener(this)
        ivCamera.setOnClickListener(this)
        llPostViewedBy.setOnClickListener(this)
        btnBack1.setOnClickListener(this)
    }


    /**
     * Dispatches taps by view id.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnBack1 -> {
                onBackPressed()
            }

            R.id.llPostViewedBy -> {
                checkPrivacy()
            }

            R.id.ivShare -> {
                // Opens CreatePostActivity with the current post and mode 1; the edit menu item
                // uses mode 2.
                CreatePostActivity.open(currActivity, post, 1)
            }

            R.id.btnLikes -> {
                likeUnlikePost()
            }

            R.id.ivCamera -> {
                // Request code 1002 returns the captured file to onActivityResult, which sends it
                // as a comment straight away.
                CameraActivity.open(currActivity, 1, "uploads/media/image/", 1002)
            }

            R.id.llComments -> {
                // Focuses the comment box and forces the soft keyboard open so the user can type
                // at once.
                etComment.requestFocus()
                etComment.isFocusableInTouchMode = true
                val mgr = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                mgr.showSoftInput(etComment, InputMethodManager.SHOW_FORCED)
            }

            R.id.btn_Options -> {
                managePostDialog()
            }

            R.id.btn_gif -> {
                gifDialog()
            }

            R.id.viewMore -> {
                fetchOldComments()
            }

            R.id.btn_send -> {
                // Text is trimmed, so a box with only spaces counts as empty. For example, "  "
                // with no attachments sends nothing, and "hi" is sent. Any image fields left over
                // are cleared before sending, because the camera path sends its own comment from
                // onActivityResult.
                strComment = etComment.text.toString().trim()
                if (strComment.isNotEmpty() || imageMap.isNotEmpty() || videoMap.isNotEmpty() || youtubeUrl.isNotEmpty() || gifUrl.isNotEmpty()) {
                    imageMap.clear()
                    submitComment()
                    etComment.setText("")
                }
            }
        }
    }

    /**
     * The public, friends and only-me levels open the dialog at once and then fill in its icon and
     * text. The except and specific-friends levels need the friend names first, so callGetFriends
     * opens the dialog after its reply, and visibilityDialog fills those texts itself. Any other
     * privacy value does nothing.
     */
    private fun checkPrivacy() {
        if (post?.privacy == Constants.PRIVACY_PUBLIC) {
            visibilityDialog()
            dialogLangView.ivPostVisibility.setImageResource(R.drawable.ic_web)
            dialogLangView.tvMsg.text = "${currActivity.getString(R.string.who_can_see)} ${post?.postedBy} ${getString(R.string.post_)}"
            dialogLangView.tvPostViewedBy.text = getString(R.string.anyone_on_or_off_kidzoon)
        } else if (post?.privacy == Constants.PRIVACY_FRIENDS) {
            visibilityDialog()
            dialogLangView.ivPostVisibility.setImageResource(R.drawable.ic_friend_visibility)
            dialogLangView.tvMsg.text = "${currActivity.getString(R.string.who_can_see)} ${post?.postedBy} ${getString(R.string.post_)}"
            dialogLangView.tvPostViewedBy.text = getString(R.string.your_friends_on_kidzoon)
        } else if (post?.privacy == Constants.PRIVACY_ONLY_ME) {
            visibilityDialog()
            dialogLangView.ivPostVisibility.setImageResource(R.drawable.ic_password)
            dialogLangView.tvMsg.text = "${currActivity.getString(R.string.who_can_see)} ${post?.postedBy} ${getString(R.string.post_)}"
            dialogLangView.tvPostViewedBy.text = getString(R.string.only_me)
        } else if (post?.privacy == Constants.PRIVACY_FRIENDS_EXCEPT) {
            callGetFriends()
        } else if (post?.privacy == Constants.PRIVACY_SPECIFIC_FRIENDS) {
            callGetFriends()
        }
    }


    /**
     * Sends the like and ignores the reply. The count and like list were already updated locally
     * by likeUnlikePost.
     */
    private fun likePost(model: Post) {
        val single = AppClient.client.likePost(AppSession.deviceId, AppSession.deviceType, AppSession.locale, model.id.toString())
        ClientResponse<BaseResponse<Post>>().getRxResponse(disposable, single, currActivity, null, false, object : APIResponse<BaseResponse<Post>> {
            override fun onResponse(response: BaseResponse<Post>?) {
            }
        })
    }

    /**
     * Sends the unlike and ignores the reply, like likePost.
     */
    private fun dislikePost(model: Post) {
        val single = AppClient.client.dislikePost(AppSession.deviceId, AppSession.deviceType, AppSession.locale, model.id.toString())
        ClientResponse<BaseResponse<Post>>().getRxResponse(disposable, single, currActivity, null, false, object : APIResponse<BaseResponse<Post>> {
            override fun onResponse(response: BaseResponse<Post>?) {
            }
        })
    }

    /**
     * Toggles the current user's id in likeData, a JSON array of user ids. It keeps likes in step,
     * caches the post and sends the request. Example: likeData "[5,9]" and user 9 gives "[5]",
     * likes minus one and dislikePost. User 7 gives "[5,9,7]", likes plus one and likePost. With
     * likeData null, user 7 gives "[7]".
     */
    private fun likeUnlikePost() {
        val user = AppPreferences.getInstance(MyApplication.appContext).userDetails

        if (post?.likeData != null) {

            // Copies the ids into a list so that contains and remove work on values.
            val arrLike: ArrayList<Int> = ArrayList()
            var jsonArray = JSONArray(post?.likeData)
            for (i in 0 until jsonArray.length()) {
                arrLike.add(jsonArray.getInt(i))
            }
            if (!arrLike.contains(user?.data?.id)) {
                jsonArray.put(user?.data?.id)
                post?.likeData = jsonArray.toString()
                post?.likes = post?.likes!! + 1
                // strMedia is re-serialised from media before every insert so the cached row keeps
                // the current media list; a post without media (null) keeps an empty one.
                post?.strMedia = MediaConverters.fromList(ArrayList(post?.media.orEmpty()))
                PostMethods.insertPost(db, disposable, post!!)
                likePost(post!!)
            } else {
                // Removes the id as a value, not as an index. The array is then rebuilt from what
                // is left.
                arrLike.remove(user?.data?.id!!)
                jsonArray = JSONArray(arrLike)
                if (jsonArray.length() > 0) {
                    post?.likeData = jsonArray.toString()
                } else {
                    // An emptied list is stored as null, so the next like goes through the null
                    // branch and starts a new array.
                    post?.likeData = null
                }
                post?.likes = post?.likes!! - 1
                post?.strMedia = MediaConverters.fromList(ArrayList(post?.media.orEmpty()))
                PostMethods.insertPost(db, disposable, post!!)
                dislikePost(post!!)
            }
        } else {
            val str = "[" + user?.data?.id + "]"
            post?.likeData = str
            post?.likes = post?.likes!! + 1
            post?.strMedia = MediaConverters.fromList(ArrayList(post?.media.orEmpty()))
            PostMethods.insertPost(db, disposable, post!!)
            likePost(post!!)
        }
        // Redraws so the like icon, colour and count show the changed state.
        setPostDetails()
    }

    /**
     * Builds a full-screen, bottom-aligned dialog with a transparent background. Tapping its root
     * layout closes it. For the two friend-list privacy levels it fills in the icon and strFriend
     * here. For the other levels the caller fills in the views after this returns.
     */
    private fun visibilityDialog() {
        builder = Dialog(currActivity, R.style.DialogAnimationStyle)
        val inflater = currActivity.layoutInflater
        dialogLangView = inflater.inflate(R.layout.dialog_who_can_see_post, null)
        builder.setContentView(dialogLangView)
        builder.setCancelable(true)
        builder.show()
        dialogLangView.findViewById<RelativeLayout>(R.id.rlMain).setOnClickListener {
            builder.dismiss()
        }
        val window = builder.window
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window?.setGravity(Gravity.BOTTOM)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if(post?.privacy == Constants.PRIVACY_FRIENDS_EXCEPT){
            dialogLangView.ivPostVisibility.setImageResource(R.drawable.except_share_post)
            dialogLangView.tvMsg.text = "${currActivity.getString(R.string.who_can_see)} ${post?.postedBy} ${getString(R.string.post_)}"
            dialogLangView.tvPostViewedBy.text = "${currActivity.getString(R.string.friends_except_privacy)} $strFriend"
        }else if(post?.privacy == Constants.PRIVACY_SPECIFIC_FRIENDS){
            dialogLangView.ivPostVisibility.setImageResource(R.drawable.ic_profile)
            dialogLangView.tvMsg.text = "${currActivity.getString(R.string.who_can_see)} ${post?.postedBy} ${getString(R.string.post_)}"
            dialogLangView.tvPostViewedBy.text = strFriend
        }
        builder.show()
    }

    /**
     * Builds the post menu. The owner sees edit and delete. Anyone else sees block, unfollow when
     * is_following equals 1, and report unless reportData already holds their id. Example:
     * reportData "[3,8]" hides report for user 8. For user 4 it leaves the layout's own
     * visibility, and null reportData shows it.
     */
    private fun managePostDialog() {
        val builder1 = AlertDialog.Builder(currActivity)
        val inflater = currActivity.layoutInflater
        val dialogLangView = inflater.inflate(R.layout.dialog_manage_post, null)
        builder1.setView(dialogLangView)
        builder1.setCancelable(true)
        val alertDialog = builder1.show()
        val user = AppPreferences.getInstance(MyApplication.appContext).userDetails

        if (user?.data?.id == post?.userId) {
            dialogLangView.llEditPost.visibility = View.VISIBLE
            dialogLangView.llDeletePost.visibility = View.VISIBLE
            dialogLangView.llReport.visibility = View.GONE
            dialogLangView.llBlockUser.visibility = View.GONE
            dialogLangView.llUnfriend.visibility = View.GONE
            dialogLangView.llUnFollow.visibility = View.GONE
        } else {
            if (post?.reportData == null) {
                dialogLangView.llReport.visibility = View.VISIBLE

            } else {
                val array = JSONArray(post?.reportData!!)
                for (i in 0 until array.length()) {
                    // Each entry is compared to the user id as a boxed value.
                    if (user?.data?.id == array.get(i)) {
                        dialogLangView.llReport.visibility = View.GONE
                    }
                }
            }
            dialogLangView.llEditPost.visibility = View.GONE
            dialogLangView.llDeletePost.visibility = View.GONE
            dialogLangView.llBlockUser.visibility = View.VISIBLE
            dialogLangView.llUnfriend.visibility = View.GONE

            if (post?.is_following != null && post?.is_following!!.equals(1)) {
                dialogLangView.llUnFollow.visibility = View.VISIBLE
            } else {
                dialogLangView.llUnFollow.visibility = View.GONE
            }
        }

        // Each action opens its screen or starts its request, then closes the menu. Report and
        // edit results come back through onActivityResult with this class's request codes.
        dialogLangView.findViewById<RelativeLayout>(R.id.rlMain).setOnClickListener {
            alertDialog.dismiss()
        }
        dialogLangView.llBlockUser.setOnClickListener {
            BlockUserActivity.open(currActivity, post!!)
            alertDialog.dismiss()
        }
        dialogLangView.llReport.setOnClickListener {
            ReportActivity.open(currActivity, post!!, REQUEST_CODE_REPORT_POST)
            alertDialog.dismiss()
        }
        dialogLangView.llEditPost.setOnClickListener {
            CreatePostActivity.open(currActivity, post, 2, REQUEST_CODE_EDIT_POST)
            alertDialog.dismiss()
        }
        dialogLangView.llDeletePost.setOnClickListener {
            callDeletePost()
            alertDialog.dismiss()
        }
        // Gives the menu the same full-screen, bottom-aligned, transparent window as the other
        // dialogs.
        val window = alertDialog.window
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window?.setGravity(Gravity.BOTTOM)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
    }

    /**
     * Loads the post by postId. A non-null reply replaces post and redraws the screen; a null
     * reply closes the activity.
     */
    private fun fetchPostDetails() {

        val single = AppClient.client.viewPost(
            AppSession.deviceId,
            AppSession.deviceType,
            AppSession.locale,
            postId.toString()
        )
        ClientResponse<BaseResponse<Post>>().getRxResponse(disposable, single, currActivity, null, true, object : APIResponse<BaseResponse<Post>> {
            override fun onResponse(response: BaseResponse<Post>?) {
                if (response != null) {
                    post = response.data
                    setPostDetails()
                } else {
                    finish()
                }

            }
        })
    }

    /**
     * Redraws everything from post. It reads the saved user again each time, so the like state
     * reflects the current login. The title is postedBy followed by a string resource. A female
     * gender gets the female placeholder avatar, and any other value gets the male one.
     */
    private fun setPostDetails() {
        val user = AppPreferences.getInstance(MyApplication.appContext).userDetails
        tvTitle1.text = post?.postedBy + getString(R.string.post)
        val imageURl = Constants.USER_IMAGE_URL + post?.postedByImage
        if (post?.postedByGender == "female") {
            AppUtils.setPicassoImage(imageURl, ivUser, R.drawable.ic_female)
        } else {
            AppUtils.setPicassoImage(imageURl, ivUser, R.drawable.ic_male)
        }
        tvPostedBy.text = post?.postedBy
        tvTotalLikes.text = "${post?.likes} ${getString(R.string.like)}"
        tvTotalComments.text = "${post?.comments} ${getString(R.string.comment)}"

        if (post?.message != null) {
            tvFeedMessage.visibility = View.VISIBLE
            tvFeedMessage.text = post?.message
        } else {
            tvFeedMessage.visibility = View.GONE
        }

        // createdAt is converted to a timestamp and then to relative text; it must be non-null.
        tvTimePlace.text = GetTimeAgo.getTimeAgo(
            AppUtils.convertDatetimeToTimeStamp(post?.createdAt!!), currActivity
        )
        // Comments are cleared and refilled from post.arrComment on every redraw. A locally added
        // comment survives only after submitComment writes a copy of arrComments into
        // post.arrComment when the server replies.
        bindCommentRecycler()

        // With null media the media list is not rebound and keeps any adapter it already had.
        if (post?.media != null) {
            bindPostMediaRecycler()
        }

        // The like icon is red when likeData holds the current user's id. Null likeData or a
        // missing id shows the grey unselected icon.
        if (post?.likeData != null) {
            var array = JSONArray(post?.likeData)
            val str = array.toString()
            Log.d("Str", str)
            val arrLikeData: ArrayList<Int> = ArrayList()
            for (j in 0 until array.length()) {
                arrLikeData.add(array.getInt(j))
            }
            val likePos: Boolean = arrLikeData.any { s -> s == user?.data?.id }

            if (likePos) {
                btnLikes.setImageResource(R.drawable.ic_like)
                tvLikes.text = currActivity.getString(R.string.like)
                tvLikes.setTextColor(ContextCompat.getColor(currActivity,R.color.colorRed))
            } else {
                btnLikes.setImageResource(R.drawable.ic_like_unselect)
                tvLikes.text = currActivity.getString(R.string.like)
                tvLikes.setTextColor(ContextCompat.getColor(currActivity,R.color.colorDarkGrey))
            }
        } else {
            btnLikes.setImageResource(R.drawable.ic_like_unselect)
            tvLikes.text = currActivity.getString(R.string.like)
            tvLikes.setTextColor(ContextCompat.getColor(currActivity,R.color.colorDarkGrey))
        }

        // Maps the five privacy constants to icons. Any other value leaves the icon as it was.
        if (post?.privacy == Constants.PRIVACY_PUBLIC) {
            ivVisibility.setImageResource(R.drawable.ic_web)
        } else if (post?.privacy == Constants.PRIVACY_FRIENDS) {
            ivVisibility.setImageResource(R.drawable.ic_friend_visibility)
        } else if (post?.privacy == Constants.PRIVACY_ONLY_ME) {
            ivVisibility.setImageResource(R.drawable.ic_password)
        }else if (post?.privacy == Constants.PRIVACY_FRIENDS_EXCEPT) {
            ivVisibility.setImageResource(R.drawable.except_share_post)
        }else if(post?.privacy == Constants.PRIVACY_SPECIFIC_FRIENDS ){
            ivVisibility.setImageResource(R.drawable.ic_profile)
        }


    }

    /**
     * Builds a new media adapter on each redraw. The cast needs post.media to be an ArrayList at
     * runtime.
     */
    private fun bindPostMediaRecycler() {
        val mLayoutManager = LinearLayoutManager(currActivity)
        rvMedia.layoutManager = mLayoutManager
        rvMedia.adapter = PostDetailsMediaAdapter(currActivity, post?.media!! as ArrayList<Media>)
    }

    /**
     * Refills arrComments from the comments that came with the post and sorts them by created_at.
     * "View more" appears only when some comments are shown and the server's total is above 5.
     * Example: 12 total with 5 shown shows it, and 3 total hides it.
     */
    private fun bindCommentRecycler() {
        arrComments.clear()
        if (post?.arrComment?.isNotEmpty()!!) {
            if (post?.comments!! > 5) {
                viewMore.visibility = View.VISIBLE
            } else {
                viewMore.visibility = View.GONE
            }
            arrComments.addAll(post?.arrComment!!)
            arrComments.sortBy { it.created_at }
            commentsAdapter.notifyDataSetChanged()
        } else {
            viewMore.visibility = View.GONE
        }
    }

    /**
     * Shows the comment before the server answers, then completes it from the reply. The reply's
     * local_id finds the shown copy, which gets the server id, created_at and comment count. The
     * post's total is updated and the post is cached with its comment list. With a null reply the
     * comment stays on screen with id 0, and its local id stays in arrLocalId.
     */
    private fun submitComment() {
        val comment = createLocalComment()
        // The request is built here, so it uses the current text, media maps, YouTube URL and GIF
        // URL before they are reset below.
        val single = AppClient.client.submitComment(
            AppSession.deviceId, AppSession.deviceType, AppSession.locale, postId.toString(),
            comment.local_id, comment.message!!, imageMap, videoMap, youtubeUrl, gifUrl
        )

        // The local copy is added and the view scrolled to the bottom before the network reply
        // arrives.
        arrComments.add(comment)
        commentsAdapter.notifyDataSetChanged()
        nsv.fullScroll(View.FOCUS_DOWN)

        ClientResponse<BaseResponse<Comment>>().getRxResponse(disposable, single, currActivity, null, false, object : APIResponse<BaseResponse<Comment>> {
            override fun onResponse(mainResponse: BaseResponse<Comment>?) {
                if (mainResponse != null) {
                    val resComment = mainResponse.data
                    // local_id is the only link between the shown copy and the server's reply,
                    // because the copy's id is 0 until now.
                    val arrCommentsTemp = arrComments.filter { s -> s.local_id == resComment.local_id }
                    for (i in arrCommentsTemp) {
                        i.id = resComment.id
                        i.created_at = resComment.created_at
                        i.post_comments = resComment.post_comments
                        post?.comments = resComment.post_comments
                        i.media?.isLoading = false
                    }
                    imageMap.clear()
                    // Copies the list into post, so a later setPostDetails rebuilds it with the
                    // confirmed comment.
                    post?.arrComment = ArrayList(arrComments)
                    post?.strMedia = MediaConverters.fromList(ArrayList(post?.media.orEmpty()))
                    tvTotalComments.text = "${post?.comments} ${getString(R.string.comment)}"
                    PostMethods.insertPost(db, disposable, post!!)
                    arrLocalId.remove(resComment.local_id)
                    commentsAdapter.notifyDataSetChanged()
                }
            }
        })
        // Clearing these right after dispatch keeps the next comment from inheriting this one's
        // text, GIF or media. The request built above has already taken its values.
        media = null
        gifUrl = ""
        strComment = ""
    }

    /**
     * Makes a new UUID on every call and records it in arrLocalId. It returns a Comment with id 0,
     * the current time, and the user's image, level, name and id. The comment also carries the
     * current media and strComment, so callers set those fields first. The user's level, name and
     * id must be non-null.
     */
    private fun createLocalComment(): Comment {
        localId = UUID.randomUUID().toString()
        arrLocalId.add(localId)
        return Comment(
            0,
            AppUtils.currentTimeInMongoFormat,
            null,
            user?.data?.image ?: "",
            0, 0, 0, 0, 0, 0,
            null,
            null,
            user?.data?.level!!,
            null,
            0,
            localId,
            media,
            strComment,
            user?.data?.name!!,
            null,
            user?.data?.id!!
        )
    }



    /**
     * Loads one page of GIF results for keyword and adds them to arrGif. From each entry in
     * "results" it takes the first "media" object and maps its "gif" object to a Gif with Gson.
     * Entries without media are skipped. isApiRunning is cleared on any reply, including a null
     * one.
     */
    private fun callGif() {
        val call = AppClient.tenorClient.searchGif(keyword, "YOUR_TENOR_API_KEY", limit, next)
        ClientResponse<String>().getRxResponse(disposable, call, currActivity, null, false, object : APIResponse<String> {
            override fun onResponse(mainResponse: String?) {
                isApiRunning = false
                if (mainResponse != null) {
                    val jObj = JSONObject(mainResponse)
                    val jArray = jObj.optJSONArray("results")
                    // Stores the offset that the next page request will send.
                    next = jObj.getInt("next")
                    if (jArray.length() > 0 && jArray != null) {
                        for (i in 0 until jArray.length()) {
                            val jCategories = jArray.optJSONObject(i)
                            if (jCategories != null) {
                                val jImageUrl = jCategories.optJSONArray("media").optJSONObject(0)
                                if (jImageUrl != null) {
                                    val jImageFinalUrl = jImageUrl.optJSONObject("gif")
                                    val type = object : TypeToken<Gif>() {}.type
                                    arrGif.add(Gson().fromJson(jImageFinalUrl.toString(), type))
                                }
                            }
                        }
                    }
                    Log.e("arrGifSize:", arrGif.size.toString())
                    // The first call runs from onCreate before the picker exists, so the adapter
                    // is notified only once gifDialog has created it.
                    if (::mGifAdapters.isInitialized) mGifAdapters.notifyDataSetChanged()
                }
            }
        })
    }

    /**
     * Opens the GIF picker as a two-column grid over the shared arrGif, so pages loaded earlier
     * appear at once. Scrolling to the end loads the next page, and typing filters the adapter.
     */
    private fun gifDialog() {
        dialog = Dialog(currActivity, R.style.DialogAnimationStyle)
        val inflater = currActivity.layoutInflater
        dialogView = inflater.inflate(R.layout.dialog_list, null)
        dialog?.setContentView(dialogView)
        dialogView.tvDialogTitle.text = getString(R.string.GIF)
        dialogView.etSearch.hint = getString(R.string.search_gif)
        val mLayoutManager = GridLayoutManager(currActivity, 2)
        dialogView.recycler.layoutManager = mLayoutManager
        mGifAdapters = GifAdapters(currActivity, arrGif)
        dialogView.recycler.adapter = mGifAdapters

        dialogView.recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Loads another page only when no request is running, the list cannot scroll further
            // down, and the adapter's count equals arrGif.size. A filtered list has a different
            // count, so it does not page. Example: 20 items, first visible 16, 4 visible gives 20
            // >= 20 and fetches.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val visibleItemCount = mLayoutManager.childCount
                val totalItemCount = mLayoutManager.itemCount
                val pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition()
                if (!isApiRunning && !dialogView.recycler.canScrollVertically(1)) {
                    if (totalItemCount != arrGif.size) return
                    if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                        isApiRunning = true
                        //this method will fetch and add data to recyclerView
                        callGif()
                    }
                }
            }
        })

        dialogView.tvCancel.setOnClickListener {
            dialog?.dismiss()
        }

        dialogView.etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Each keystroke sends the whole current query to the adapter's filter.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // filter the gif list by the search input
                mGifAdapters.getFilter()!!.filter(s.toString())
            }
        })

        dialogView.refresh.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
        })
        // Gives the picker the same full-screen, bottom-aligned, transparent window as the other
        // dialogs.
        val window = dialog?.window
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window?.setGravity(Gravity.BOTTOM)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.show()
    }

    /**
     * Sends a GIF comment at once. It clears image fields left by an earlier photo, builds media
     * from the URL, closes the picker if it is showing, and sets gifUrl for the request.
     * submitComment resets gifUrl afterwards.
     */
    fun onGifSelected(url: String) {
        imageMap.clear()
        media = Media(url, "", "", "", 1, 0, 0, 0, "", "", "", false, null)
        if (dialog?.isShowing!!) {
            dialog?.dismiss()
        }
        gifUrl = url
        submitComment()
    }

    /**
     * Asks for comments older than the earliest one shown, using its created_at as the cursor and
     * orderBy as the order. There must be at least one comment; "view more" is visible only then.
     * Results are added and sorted again, and an empty page hides the button.
     */
    private fun fetchOldComments() {
        arrComments.sortBy { it.created_at }
        val comment = arrComments[0]
        val single =
            AppClient.client.postComments(
                AppSession.deviceId, AppSession.deviceType, AppSession.locale, comment.created_at, orderBy,
                postId.toString()
            )
        pbComment.visibility = View.VISIBLE
        ClientResponse<BaseResponse<ArrayList<Comment>>>().getRxResponse(disposable, single, currActivity, null, false, object : APIResponse<BaseResponse<ArrayList<Comment>>> {
            override fun onResponse(response: BaseResponse<ArrayList<Comment>>?) {
                if (response != null) {
                    pbComment.visibility = View.GONE
                    val comments = response.data
                    if (comments.isNotEmpty()) {
                        arrComments.addAll(comments)
                        arrComments.sortBy { it.created_at }
                        commentsAdapter.notifyDataSetChanged()
                    } else {
                        viewMore.visibility = View.GONE
                    }
                }
            }
        })
    }

    /**
     * Callbacks from CommentsAdapter; each sends the request for the tapped comment.
     */
    override fun onCommentLikeListener(comment: Comment) {
        likeComment(comment)
    }

    override fun onCommentDislikeListener(comment: Comment) {
        dislikeComment(comment)
    }

    /**
     * Sends a like for the comment. The reply gives the comment id and its new like count, which
     * is copied onto every shown comment with that id before redrawing.
     */
    private fun likeComment(comment: Comment) {
        val single = AppClient.client.likeComment(
            AppSession.deviceId, AppSession.deviceType,
            AppSession.locale, postId.toString(), comment.id.toString()
        )
        ClientResponse<BaseResponse<LikeDislikeComment>>().getRxResponse(disposable, single, currActivity, null, false, object : APIResponse<BaseResponse<LikeDislikeComment>> {
            override fun onResponse(response: BaseResponse<LikeDislikeComment>?) {
                if (response != null) {
                    val likeDislikeComment = response.data
                    val arrCommentsTemp = arrComments.filter { it.id == likeDislikeComment.post_comment_id }
                    for (i in arrCommentsTemp) {
                        i.likes = likeDislikeComment.likes
                    }
                    commentsAdapter.notifyDataSetChanged()
                }
            }
        })
    }

    /**
     * Same as likeComment, but for the dislike request; the reply's like count replaces the shown
     * value.
     */
    private fun dislikeComment(comment: Comment) {
        val single = AppClient.client.dislikeComment(
            AppSession.deviceId,
            AppSession.deviceType, AppSession.locale, postId.toString(), comment.id.toString()
        )
        ClientResponse<BaseResponse<LikeDislikeComment>>().getRxResponse(disposable, single, currActivity, null, false, object : APIResponse<BaseResponse<LikeDislikeComment>> {
            override fun onResponse(response: BaseResponse<LikeDislikeComment>?) {
                if (response != null) {
                    val likeDislikeComment = response.data
                    val arrCommentsTemp = arrComments.filter { it.id == likeDislikeComment.post_comment_id }
                    for (i in arrCommentsTemp) {
                        i.likes = likeDislikeComment.likes
                    }
                    commentsAdapter.notifyDataSetChanged()
                }
            }
        })
    }

    /**
     * Handles results from the screens this activity opens. 1001 puts an edited comment in place
     * of any shown comment with the same id. 1002 turns a captured file into a photo comment and
     * sends it. A report result replaces post without redrawing. An edit result copies only the
     * new message into post and redraws.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001) {
            if (data != null && resultCode == RESULT_OK) {
                val comment = data.getSerializableExtra("comment") as Comment
                for ((i, oldComment) in arrComments.withIndex()) {
                    if (oldComment.id == comment.id) {
                        arrComments[i] = comment
                    }
                }
                commentsAdapter.notifyDataSetChanged()
            }
        } else if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    val file = data.getSerializableExtra("file") as File
                    val serverFileName = data.getStringExtra("serverFileName")!!
                    // The file size is truncated to Int and used for both the media object and the
                    // image_size field.
                    fileSize = AppUtils.getFileSize(currActivity, file).toInt()
                    mimeType = AppUtils.getMimeType(file).toString()
                    // The extension is always sent as "jpg", whatever the file's MIME type.
                    val fileExtension = "jpg"
                    media = Media(
                        "uploads/media/image",
                        "",
                        fileExtension,
                        serverFileName,
                        0,
                        1,
                        0,
                        0,
                        mimeType,
                        fileSize.toString(),
                        "",
                        true,
                        file
                    )
                    // These keys reach the server through imageMap in submitComment. This path
                    // does not clear them first, unlike the send button.
                    imageMap["image_filename"] = serverFileName
                    imageMap["image_directory"] = "uploads/media/image"
                    imageMap["image_extension"] = fileExtension
                    imageMap["image_mime_type"] = mimeType
                    imageMap["image_size"] = fileSize.toString()
                    submitComment()
                }
            }
        } else if (requestCode == REQUEST_CODE_REPORT_POST) {
            if (data != null && resultCode == RESULT_OK) {
                post = data.getSerializableExtra("post") as Post
            }
        } else if (requestCode == REQUEST_CODE_EDIT_POST) {
            if (data != null && resultCode == RESULT_OK) {
                val editedPost = data.getStringExtra("message")
                post?.message = editedPost
                setPostDetails()
            }
        }
    }

    /**
     * Deletes the post on the server, then removes the local row and closes. A null reply leaves
     * both the row and the screen in place.
     */
    private fun callDeletePost() {
        val single = AppClient.client.deletePost(
            AppSession.deviceId, AppSession.deviceType, AppSession.locale, postId.toString()
        )
        ClientResponse<BaseResponse<Blank>>().getRxResponse(disposable, single, currActivity, null, true, object : APIResponse<BaseResponse<Blank>> {
            override fun onResponse(response: BaseResponse<Blank>?) {
                if (response != null) {
                    PostMethods.deletePost(db, postId!!)
                    finish()
                }
            }
        })
    }

    /**
     * Loads the users attached to the post's privacy setting and builds strFriend before opening
     * the dialog. With more than three, the first three names go into [x] and the remaining count
     * into [y] of the template, which is then reduced to plain text. Example: Ann, Bo, Cy, Di, Ed
     * gives [x]="Ann,Bo,Cy," and [y]=2. With three or fewer the names are joined, so "Ann,Bo,"
     * becomes "Ann,Bo".
     */
    private fun callGetFriends() {
        val call = AppClient.client.getPostUsers(AppSession.deviceId, AppSession.deviceType, AppSession.locale, postId.toString())
        ClientResponse<BaseResponse<ArrayList<FriendRequest>>>().getRxResponse(disposable, call, currActivity, null, false, object : APIResponse<BaseResponse<ArrayList<FriendRequest>>> {
            override fun onResponse(response: BaseResponse<ArrayList<FriendRequest>>?) {
                if(response != null){
                    val arrFriends = response.data
                    var str = ""
                    if (arrFriends.size > 3) {
                        var temp = ""
                        var count = 0
                        for (i in arrFriends) {
                            if (count < 3) {
                                temp = temp + i.name + ","
                            }
                            count++
                        }
                        str = Html.fromHtml(getString(R.string.x_and_y_others).replace("[x]", temp).replace("[y]", (arrFriends.size - 3).toString())).toString()
                    } else {
                        for (i in arrFriends) {
                            str = str + i.name + ","
                        }
                    }
                    // Drops only one trailing comma, and only when the text ends with one; an
                    // empty result stays empty.
                    strFriend = if (str.isNotEmpty() && str.last().toString() == ",") {
                        str.substring(0, str.length - 1)
                    } else
                        str
                    visibilityDialog()
                }
            }
        })
    }

    companion object {
        /**
         * Starts this screen for a post; getExtra reads the id from the "post_id" extra.
         */
        fun open(currActivity: Activity, postId:Int) {
            val intent = Intent(currActivity, FeedDetailActivity::class.java)
            intent.putExtra("post_id",postId)
            currActivity.startActivity(intent)
        }
    }
}
