/*
 * Binds each Friend of arrFriends to a row_chat_list row and opens ChatDetailActivity for the
 * tapped one. The list is the caller's own ArrayList: the adapter only reads it, and the caller
 * changes it and calls notify. The last message is decoded from strMessage on each bind and drives
 * both the preview text and the time.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.Room.TypeConverters.MessageConverters
import com.taltadex.kidzoon.activities.ChatDetailActivity
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.GetTimeAgo

import kotlinx.android.synthetic.main.row_chat_list.view.*

/**
 * One conversation per row: the friend's avatar and name, the last message (stored as JSON in
 * Friend.strMessage), its time and the unread count. A row opens the conversation.
 */
class ChatListAdapter(private val currActivity: Activity, var arrFriends: ArrayList<Friend>) :
    RecyclerView.Adapter<ChatListAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_chat_list, parent, false))
    }

    override fun getItemCount(): Int {
        return arrFriends.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val friend = arrFriends[position]
        val view = holder.itemView
        view.tvFriendName.text = friend.name
        AppUtils.setPicassoImage(
            Constants.USER_IMAGE_URL + friend.image, view.ivFriendImage,
            if (friend.gender == "female") R.drawable.ic_female else R.drawable.ic_male
        )
        // Decoded again on every bind; a null result leaves the preview empty, and the time falls
        // back to the friend's own createdAt.
        val message = MessageConverters.toObject(friend.strMessage)
        // Text messages show their text; media messages get a label chosen by substring. For
        // example, a mediaType of "image/jpeg" shows the photo label, "audio/mp3" the voice label,
        // and any other type shows its raw string.
        view.tvLastMessage.text = when {
            message == null -> ""
            message.mediaType == null -> message.message
            message.mediaType!!.contains("image") -> currActivity.getString(R.string.action_photo)
            message.mediaType!!.contains("audio") -> currActivity.getString(R.string.voice_message)
            else -> message.mediaType
        }
        val createdAt = message?.createdAt ?: friend.createdAt
        view.tvTime.text = if (createdAt != null)
            GetTimeAgo.getTimeAgo(AppUtils.convertDatetimeToTimeStamp(createdAt), currActivity)
        else ""
        // A null count counts as zero, which hides the badge.
        val unread = friend.unreadCount ?: 0
        if (unread > 0) {
            view.tvCount.visibility = View.VISIBLE
            view.tvCount.text = unread.toString()
        } else {
            view.tvCount.visibility = View.GONE
        }
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // Drops taps that land while the row is being removed or rebound, when there is no
                // position to read a Friend from.
                if (adapterPosition != RecyclerView.NO_POSITION)
                    ChatDetailActivity.open(currActivity, arrFriends[adapterPosition])
            }
        }
    }
}
