/*
 * A RecyclerView adapter that shows notification rows from a list it shares by reference with its
 * caller. Binding colours each row by its read flag, sets a relative time and the sender image,
 * and writes a title: a localized description, replaced for known notification types by a string
 * template with the sender name inserted as HTML. Each holder's click listener reads the current
 * row's notifyType and opens the matching screen from currActivity. removeItemAtPos changes that
 * same list and redraws every row.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.siyamed.shapeimageview.RoundedImageView
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.activities.FeedDetailActivity
import com.taltadex.kidzoon.activities.HomeActivity
import com.taltadex.kidzoon.activities.MyProfileActivity
import com.taltadex.kidzoon.models.NotificationData
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.GetTimeAgo

/**
 * currActivity is used both to launch screens on click and to load colours and strings while
 * binding.
 */
public class NotificationAdapter(private var currActivity: Activity, private var arrNotification: ArrayList<NotificationData>) : RecyclerView.Adapter<NotificationAdapter.MyViewHolder>() {

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The listener is attached once per holder. It reads adapterPosition at click time, so it
         * follows the row the holder currently shows, even after recycling or removals.
         */
        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    val notificationData: NotificationData = arrNotification.get(adapterPosition)
                    // Types not listed here do nothing on click.
                    when (notificationData.notifyType) {
                        "newPostPublished" -> {
                            // For the four post-related types, value must be non-null, or !!
                            // throws when the row is tapped.
                            FeedDetailActivity.open(currActivity, notificationData.value!!)
                        }

                        "likePost" -> {
                            FeedDetailActivity.open(currActivity, notificationData.value!!)
                        }

                        "commentPost" -> {
                            FeedDetailActivity.open(currActivity, notificationData.value!!)
                        }

                        "likePostComment" -> {
                            FeedDetailActivity.open(currActivity, notificationData.value!!)
                        }

                        "invitationReceived" -> {
                            // Opens the profile for the sender's fromUserId, passing the fixed
                            // 1234 as it stands.
                            MyProfileActivity.open(currActivity, notificationData.fromUserId, 1234)
                        }

                        "userFollowings" -> {
                            HomeActivity.open(currActivity, 3);
                        }
                    }
                }

            })
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val v: View = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_notification, parent, false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return arrNotification.size
    }
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val notificationData: NotificationData = arrNotification.get(position)
        var itIsRead = notificationData.itIsRead
        // Only a value of exactly 1 counts as read. A null or any other value gets the
        // notification highlight colour instead of white.
        if (itIsRead != null && itIsRead == 1) {
            holder.itemView.findViewById<LinearLayout>(R.id.llMain).setBackgroundColor(currActivity.getResources().getColor(R.color.colorWhite))
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.llMain).setBackgroundColor(currActivity.getResources().getColor(R.color.color_bg_notification))
        }

        // This locale-based title is overwritten below for the six known types, so it stays
        // visible only for other types.
        if (AppSession.locale.equals("en")) {
            holder.itemView.findViewById<TextView>(R.id.tvTitle).setText(notificationData.enDescription)
        }
        else {
            holder.itemView.findViewById<TextView>(R.id.tvTitle).setText(notificationData.description)
        }

        val userImage:String = Constants.AWS_URL + Constants.USER_IMAGE_PATH +  notificationData.image
        AppUtils.setImage(holder.itemView.findViewById<RoundedImageView>(R.id.ivUserImage), userImage)

        // createdAt must be non-null. It is converted to a timestamp, then to relative text
        // against the current time.
        holder.itemView.findViewById<TextView>(R.id.tvTime).setText(GetTimeAgo.getTimeAgo(AppUtils.convertDatetimeToTimeStamp(notificationData.createdAt!!), currActivity))

        // Each branch loads a template, swaps "[x]" for the sender name wrapped in a font tag,
        // sets the type's icon and renders the result as HTML.
        when (notificationData.notifyType) {
            "newPostPublished" -> {

                var strPostPublish: String = currActivity.getString(R.string.published_new_post)
                // The outer replace swaps the whole string for its own substituted copy, so the
                // result equals the inner replace alone. For a template "[x] posted", name Sam
                // gives " <font color=#333333>Sam</font> posted", with a leading space.
                strPostPublish = strPostPublish.replace(strPostPublish, strPostPublish.replace("[x]", " <font color=#333333>" + notificationData.name + "</font>"))
                holder.itemView.findViewById<ImageView>(R.id.ivStatus).setBackgroundResource(R.drawable.post)
                holder.itemView.findViewById<TextView>(R.id.tvTitle).setText(Html.fromHtml(strPostPublish))
            }
            "likePost" -> {

                var strPostPublish: String = currActivity.getString(R.string.like_your_post)
                // likePost and likePostComment use the same icon and differ only in their
                // template.
                strPostPublish = strPostPublish.replace(strPostPublish, strPostPublish.replace("[x]", " <font color=#333333>" + notificationData.name + "</font>"))
                holder.itemView.findViewById<ImageView>(R.id.ivStatus).setBackgroundResource(R.drawable.ic_like_noti)
                holder.itemView.findViewById<TextView>(R.id.tvTitle).setText(Html.fromHtml(strPostPublish))

            }
            "commentPost" -> {

                var strPostPublish: String = currActivity.getString(R.string.commented_on_your_post)
                strPostPublish = strPostPublish.replace(strPostPublish, strPostPublish.replace("[x]", " <font color=#333333>" + notificationData.name + "</font>"))
                holder.itemView.findViewById<ImageView>(R.id.ivStatus).setBackgroundResource(R.drawable.comments_noti)
                holder.itemView.findViewById<TextView>(R.id.tvTitle).setText(Html.fromHtml(strPostPublish))

            }
            "likePostComment" -> {

                var strPostPublish: String = currActivity.getString(R.string.liked_your_comment)
                strPostPublish = strPostPublish.replace(strPostPublish, strPostPublish.replace("[x]", " <font color=#333333>" + notificationData.name + "</font>"))
                holder.itemView.findViewById<ImageView>(R.id.ivStatus).setBackgroundResource(R.drawable.ic_like_noti)
                holder.itemView.findViewById<TextView>(R.id.tvTitle).setText(Html.fromHtml(strPostPublish))
            }

            "invitationReceived" -> {

                var strPostPublish: String = currActivity.getString(R.string.sent_a_friend_invitation)
                strPostPublish = strPostPublish.replace(strPostPublish, strPostPublish.replace("[x]", " <font color=#333333>" + notificationData.name + "</font>"))
                holder.itemView.findViewById<ImageView>(R.id.ivStatus).setBackgroundResource(R.drawable.invite)
                holder.itemView.findViewById<TextView>(R.id.tvTitle).setText(Html.fromHtml(strPostPublish))

            }
            "userFollowings" -> {

                var strPostPublish: String = currActivity.getString(R.string.followed_you)
                strPostPublish = strPostPublish.replace(strPostPublish, strPostPublish.replace("[x]", " <font color=#333333>" + notificationData.name + "</font>"))
                holder.itemView.findViewById<ImageView>(R.id.ivStatus).setBackgroundResource(R.drawable.ic_add_photo)
                holder.itemView.findViewById<TextView>(R.id.tvTitle).setText(Html.fromHtml(strPostPublish))
            }
        }
    }



    /**
     * position must be within the list, or removeAt throws IndexOutOfBoundsException. The removal
     * also changes the caller's list, because the adapter holds the same ArrayList.
     */
    fun removeItemAtPos(position: Int) {
        arrNotification.removeAt(position)
        // Rebinding all rows keeps every holder's adapterPosition consistent with the shortened
        // list before the next click.
        notifyDataSetChanged()
    }
}
