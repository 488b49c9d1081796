/*
 * Binds Comment objects from arrComments to row_comment rows, colouring the signed-in user's own
 * comments differently and showing either media or text. Top-level comments also show their like
 * state and reply count. The user's id is read once, when the adapter is made, and reply mode
 * comes from the activity's type. A like tap changes the Comment in place: like_data and likes
 * change at once, the row is redrawn and the listener is told, so the listener's request follows
 * the local change.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.Listeners.OnCommentListener
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.activities.CommentsReplyActivity
import com.taltadex.kidzoon.models.Comment
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.GetTimeAgo
import com.taltadex.kidzoon.utils.MyApplication

import org.json.JSONArray

import kotlinx.android.synthetic.main.row_comment.view.*

/**
 * Comments of a post (FeedDetailActivity) or replies to a comment (CommentsReplyActivity). A
 * comment row offers like/dislike through the listener and opens its replies (request 1001);
 * replies show neither, since the reply screen handles no likes and has no deeper level.
 */
class CommentsAdapter(
    private val currActivity: Activity,
    var listener: OnCommentListener,
    var postId: Int,
    var arrComments: ArrayList<Comment>
) : RecyclerView.Adapter<CommentsAdapter.MyViewHolder>() {

    // Fixed for the adapter's life; it decides whether the like and reply controls appear at all.
    private val isReply = currActivity is CommentsReplyActivity
    // Null when no user is stored; then no comment counts as the user's own, and like taps are
    // ignored.
    private val userId = AppPreferences.getInstance(MyApplication.appContext).userDetails?.data?.id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_comment, parent, false))
    }

    override fun getItemCount(): Int {
        return arrComments.size
    }

    /** The ids of the users who liked the comment, read from like_data (e.g. "[5,9]"). */
    private fun likers(comment: Comment): ArrayList<Int> {
        // A null like_data gives an empty list; a string that is not a JSON array makes JSONArray
        // throw a JSONException.
        val list = ArrayList<Int>()
        if (comment.like_data != null) {
            val array = JSONArray(comment.like_data)
            for (i in 0 until array.length()) list.add(array.getInt(i))
        }
        return list
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val comment = arrComments[position]
        val view = holder.itemView

        AppUtils.setPicassoImage(Constants.USER_IMAGE_URL + comment.image, view.ivUserProfile, R.drawable.ic_male)
        view.tvCommentBy.text = comment.name
        // Both branches set the background and both colours, because a recycled row would
        // otherwise keep the previous comment's look.
        if (comment.user_id == userId) {
            view.llUserComment.background = ContextCompat.getDrawable(currActivity, R.drawable.comment_own_gradient)
            view.tvCommentBy.setTextColor(ContextCompat.getColor(currActivity, R.color.colorWhite))
            view.tvCommentDesc.setTextColor(ContextCompat.getColor(currActivity, R.color.colorWhite))
        } else {
            view.llUserComment.background = ContextCompat.getDrawable(currActivity, R.drawable.comment_default_gradient)
            view.tvCommentBy.setTextColor(ContextCompat.getColor(currActivity, R.color.colorDark))
            view.tvCommentDesc.setTextColor(ContextCompat.getColor(currActivity, R.color.G1))
        }
        view.tvTime.text = GetTimeAgo.getTimeAgo(AppUtils.convertDatetimeToTimeStamp(comment.created_at), currActivity)

        val media = comment.media
        // Media and text are never shown together: media hides the text view, and a text comment
        // hides the image.
        if (media != null) {
            view.ivComment.visibility = View.VISIBLE
            view.tvCommentDesc.visibility = View.GONE
            // A GIF loads from directory as it stands, while a photo prefers the local file over
            // the server filename.
            if (media.is_gif == 1) {
                Glide.with(currActivity).asGif().load(media.directory).centerCrop().into(view.ivComment)
            } else if (media.file != null) {
                // A photo comment still waiting for the server shows the local file.
                Glide.with(currActivity).load(media.file).centerCrop().into(view.ivComment)
            } else {
                Glide.with(currActivity).load(Constants.MEDIA_IMAGE_URL + media.filename)
                    .placeholder(R.drawable.post_placeholder).centerCrop().into(view.ivComment)
            }
        } else {
            view.ivComment.visibility = View.GONE
            view.tvCommentDesc.visibility = View.VISIBLE
            view.tvCommentDesc.text = comment.message
        }

        if (isReply) {
            view.llLike.visibility = View.GONE
            view.llReply.visibility = View.GONE
        } else {
            view.llLike.visibility = View.VISIBLE
            view.llReply.visibility = View.VISIBLE
            // The filled heart shows when userId appears in like_data. For example, userId 9 with
            // "[5,9]" is liked, and userId 4 is not.
            view.ivLike.setImageResource(if (likers(comment).contains(userId)) R.drawable.ic_like else R.drawable.ic_like_unselect)
            view.tvLikes.text = comment.likes.toString()
            // With 3 replies this reads "3 " followed by the reply label; with none, just the
            // label.
            view.tvReply.text = if (comment.comments > 0)
                "${comment.comments} ${currActivity.getString(R.string.reply)}"
            else
                currActivity.getString(R.string.reply)
        }
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // A comment still waiting for its server id can be neither liked nor replied to.
            itemView.llLike.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val comment = arrComments[position]
                // The user's id is what goes into like_data, so without a stored user there is
                // nothing to toggle.
                if (comment.id == null || comment.id == 0 || userId == null) return@setOnClickListener
                val list = likers(comment)
                // Applied at once; the listener's request brings back the server's count.
                if (list.contains(userId)) {
                    list.remove(userId)
                    // For example, "[5,9]" unliked by user 9 becomes "[5]" and likes drops by one.
                    // Removing the last liker stores null rather than "[]", which likers reads as
                    // no likes.
                    comment.like_data = if (list.isEmpty()) null else JSONArray(list).toString()
                    comment.likes = comment.likes - 1
                    listener.onCommentDislikeListener(comment)
                } else {
                    list.add(userId)
                    comment.like_data = JSONArray(list).toString()
                    comment.likes = comment.likes + 1
                    listener.onCommentLikeListener(comment)
                }
                // Redraws only this row, so the heart and count change before the server replies.
                notifyItemChanged(position)
            }
            itemView.llReply.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val comment = arrComments[position]
                // Unsaved comments open nothing; the comment, postId and request code 1001 are
                // passed to the reply screen.
                if (comment.id != null && comment.id != 0) {
                    CommentsReplyActivity.open(currActivity, comment, postId, 1001)
                }
            }
        }
    }
}
