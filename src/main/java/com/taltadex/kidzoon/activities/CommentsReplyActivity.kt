/*
 * Shows one comment with its replies, loads pages of older replies from the server and posts new
 * replies, then hands the updated comment back to the screen that opened it. onCreate reads the
 * comment and post id from the intent, fills the header and starts the first reply fetch. All
 * replies, fetched and local, live in arrComments, which the adapter shows. A sent reply appears
 * at once as a placeholder keyed by a random local_id, and the server's answer fills in its id and
 * timestamps. onBackPressed returns the comment as the result, with its newest reply attached.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.Listeners.OnCommentListener
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.adapters.CommentsAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Comment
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

import java.util.UUID

import kotlinx.android.synthetic.main.activity_comments_reply.*

class CommentsReplyActivity : LocalizeActivity(), View.OnClickListener, OnCommentListener {
    // Reference to this activity, used as the Context inside the anonymous API callbacks and for
    // the adapter.
    private val currActivity = this
    private var arrComments = ArrayList<Comment>()
    // local_ids of replies sent but not yet confirmed; an entry is removed when a response
    // carrying the same local_id arrives.
    private var arrLocalId = ArrayList<String>()
    private var comment: Comment? = null
    private var postId: Int? = null
    // Sort order sent with every reply fetch; it never changes here.
    private var orderBy: String = "oldest"
    // Paging cursor for commentReplies: empty on the first fetch, then the created_at of the
    // oldest reply listed.
    private var createdAt: String = ""
    // Attachment maps sent with each reply; a non-empty map alone is enough to allow sending.
    private var imageMap: HashMap<String, String> = HashMap()
    private var videoMap: HashMap<String, String> = HashMap()
    lateinit var commentsAdapter: CommentsAdapter
    private var localId: String = ""
    lateinit var disposable: CompositeDisposable
    private var strComment: String = ""
    private var youtubeUrl: String = ""
    private var gifUrl: String = ""

    companion object {
        /**
         * Starts this screen for a result, so the caller gets the updated comment back under the
         * "comment" extra in onActivityResult.
         */
        fun open(currActivity: Activity, comment: Comment, postId: Int, requestCode: Int) {
            val intent = Intent(currActivity, CommentsReplyActivity::class.java)
            intent.putExtra("postId", postId)
            intent.putExtra("comment", comment)
            currActivity.startActivityForResult(intent, requestCode)
        }
    }
    private var user: User? = null
    // getExtra must run before initRecycler, which needs postId. The fetch callback touches
    // commentsAdapter, which initRecycler assigns.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorRed)
        setContentView(R.layout.activity_comments_reply)
        disposable = CompositeDisposable()
        user = AppPreferences.getInstance(MyApplication.appContext).userDetails
        getExtra()
        fetchOldComments()
        initRecycler()
        setListener()
    }

    private fun getExtra() {
        // The cast throws if the "comment" extra is missing. A missing postId falls back to 0.
        comment = intent.getSerializableExtra("comment") as Comment
        postId = intent.getIntExtra("postId", 0)
        tvTitle.text = "${comment?.name}${getString(R.string.s_comment_reply)}"
        setCommentData()
    }

    private fun setCommentData() {
        comment?.let { commentResponse ->
            AppUtils.setPicassoImage(
                Constants.USER_IMAGE_URL + commentResponse.image,
                ivUserProfile,
                R.drawable.ic_male
            )
            // A comment written by the logged-in user gets the own-comment background and white
            // text; all others get the default look.
            if (commentResponse.user_id == AppPreferences.getInstance(MyApplication.appContext).userDetails?.data?.id) {
                llUserComment.background = ContextCompat.getDrawable(MyApplication.appContext, R.drawable.comment_own_gradient)
                tvCommentBy.setTextColor(ContextCompat.getColor(MyApplication.appContext, R.color.colorWhite))
                tvCommentDesc.setTextColor(ContextCompat.getColor(MyApplication.appContext, R.color.colorWhite))
            } else {
                tvCommentBy.setTextColor(ContextCompat.getColor(MyApplication.appContext, R.color.colorDark))
                llUserComment.background = ContextCompat.getDrawable(MyApplication.appContext, R.drawable.comment_default_gradient)
                tvCommentDesc.setTextColor(ContextCompat.getColor(MyApplication.appContext, R.color.G1))
            }
            tvTime.text = GetTimeAgo.getTimeAgo(AppUtils.convertDatetimeToTimeStamp(commentResponse.created_at), currActivity)
            tvCommentBy.text = commentResponse.name
            // A comment with media hides its text and shows the image view. Only media with is_gif
            // == 1 is loaded into it, and the play icon stays hidden in both branches.
            if (commentResponse.media != null) {
                ivComment.visibility = View.VISIBLE
                ivPlay.visibility = View.GONE
                tvCommentDesc.visibility = View.GONE
                if (commentResponse.media?.is_gif == 1) {
                    Glide.with(MyApplication.appContext)
                        .asGif()
                        .load(commentResponse.media?.directory)
                        .centerCrop()
                        .into(ivComment)
                }
            } else {
                ivComment.visibility = View.GONE
                ivPlay.visibility = View.GONE
                tvCommentDesc.visibility = View.VISIBLE
                tvCommentDesc.text = commentResponse.message
            }
        }
    }

    private fun setListener() {
        btnBack.setOnClickListener(this)
        btn_send_reply.setOnClickListener(this)
        viewMoreReplies.setOnClickListener(this)
    }

    private fun initRecycler() {
        // Empties the list before the adapter receives it, so the adapter starts from an empty
        // list.
        arrComments.clear()
        recyclerReply.layoutManager = LinearLayoutManager(currActivity)
        commentsAdapter = CommentsAdapter(currActivity, this, postId!!, arrComments)
        recyclerReply.adapter = commentsAdapter
    }

    override fun onClick(v: View?) {
        // A null view throws here.
        when (v!!.id) {
            R.id.btnBack -> onBackPressed()
            R.id.viewMoreReplies -> {
                // The oldest reply listed is the cursor for the page before it.
                createdAt = arrComments.minOfOrNull { it.created_at } ?: return
                fetchOldComments()
            }
            R.id.btn_send_reply -> {
                strComment = etCommentReply.text.toString().trim()
                // Sending needs non-blank text or an attachment. Because of the trim,
                // whitespace-only text counts as empty.
                if (strComment.isNotEmpty() || imageMap.isNotEmpty() || videoMap.isNotEmpty() || youtubeUrl.isNotEmpty() || gifUrl.isNotEmpty()) {
                    submitComment()
                    // The input is cleared after submitComment, which has already copied the text
                    // into strComment.
                    etCommentReply.setText("")
                }
            }
        }
    }

    // Each optimistic reply gets a fresh UUID as local_id. The server echoes it back, so the
    // response can be matched to this placeholder. Throws if the logged-in user's level, name or
    // id is null.
    private fun createLocalComment(): Comment {
        localId = UUID.randomUUID().toString()
        arrLocalId.add(localId)
        return Comment(
            0,
            AppUtils.currentTimeInMongoFormat,
            null,
            user?.data?.image ?: "",
            0,
            0,
            0,
            0,
            0,
            0,
            null,
            null,
            user?.data?.level!!,
            null,
            0,
            localId,
            null,
            strComment,
            user?.data?.name!!,
            null,
            user?.data?.id!!
        )
    }

    private fun submitComment() {
        // createLocalComment reads strComment, so it must run after onClick has set it. message is
        // that non-null string, so the !! below holds.
        val localComment = createLocalComment()
        val submitComment =
            AppClient.client.submitCommentReply(
                AppSession.deviceId,
                AppSession.deviceType,
                AppSession.locale,
                postId.toString(),
                comment?.id.toString(),
                localComment.local_id,
                localComment.message!!,
                imageMap,
                videoMap,
                youtubeUrl,
                gifUrl
               )
        // The placeholder is shown before the server replies. Its id of 0 keeps it last whenever
        // fetched replies are sorted in.
        arrComments.add(localComment)
        gifUrl = ""
        commentsAdapter.notifyDataSetChanged()
        // Scrolls to the bottom so the newly added reply is visible.
        nsvReply.fullScroll(View.FOCUS_DOWN)
        // If the response is null, the placeholder keeps id 0 and its local_id stays in
        // arrLocalId.
        ClientResponse<BaseResponse<Comment>>().getRxResponse(disposable, submitComment, currActivity, null, false, object : APIResponse<BaseResponse<Comment>> {
            override fun onResponse(responseComment: BaseResponse<Comment>?) {
                if (responseComment != null) {
                    val commentResponse = responseComment.data
                    // Replace the local placeholder's details with the server's values
                    arrComments.filter { it.local_id == commentResponse.local_id }.forEach {
                        it.id = commentResponse.id
                        it.created_at = commentResponse.created_at
                        it.post_comments = commentResponse.post_comments
                    }
                    // Removes only the first matching entry.
                    arrLocalId.remove(commentResponse.local_id)
                    commentsAdapter.notifyDataSetChanged()
                }
            }
        })
    }

    private fun fetchOldComments() {
        // The cursor and sort order are sent with the post and comment ids. On the first call
        // createdAt is empty.
        val oldCommentsCall = AppClient.client
            .commentReplies(AppSession.deviceId, AppSession.deviceType, AppSession.locale, createdAt, orderBy, postId.toString(), comment?.id.toString())

        // The spinner is hidden only when a non-null response arrives.
        pbCommentReplies.visibility = View.VISIBLE
        ClientResponse<BaseResponse<ArrayList<Comment>>>().getRxResponse(disposable, oldCommentsCall, currActivity, null, false, object : APIResponse<BaseResponse<ArrayList<Comment>>> {
            override fun onResponse(responseComments: BaseResponse<ArrayList<Comment>>?) {
                if (responseComments != null) {
                    pbCommentReplies.visibility = View.GONE
                    val commentsResponse = responseComments.data
                    // An empty page means there are no older replies, so the "view more" control
                    // is hidden for good.
                    if (commentsResponse.isNotEmpty()) {
                        arrComments.addAll(commentsResponse)
                        // Merged replies are ordered by ascending id; a reply still waiting for its
                        // id (0) stays last. The check skips sorting a single item.
                        if (arrComments.size > 1) {
                            // Example: ids [12, 0, 5] become [5, 12, 0], so a pending reply stays
                            // at the end.
                            arrComments.sortBy { if (it.id == 0) Int.MAX_VALUE else it.id }
                        }
                        commentsAdapter.notifyDataSetChanged()
                    } else {
                        viewMoreReplies.visibility = View.GONE
                    }
                }
            }
        })
    }

    override fun onBackPressed() {
        // The last list element is handed back to the caller as comment.reply, and its
        // post_comments (the comment's reply total) as comment.comments. With an empty list, the
        // comment is returned unchanged.
        if (arrComments.size > 0) {
            // After sorting, the last element is the reply with the highest id, or a pending
            // placeholder if one exists.
            val commentReply = arrComments.get(arrComments.size - 1)
            comment?.reply = commentReply
            comment?.comments = commentReply.post_comments
        }
        val intent = Intent()
        intent.putExtra("comment", comment)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    // Like and dislike events from the adapter are ignored on this screen.
    override fun onCommentLikeListener(comment: Comment) {

    }

    // Empty, like the like handler.
    override fun onCommentDislikeListener(comment: Comment) {

    }
}
