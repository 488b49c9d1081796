/*
 * Binds FollowRequest entries to row_friend_request rows, showing the name and the picture with a
 * gender-based placeholder. Row taps read the entry at the holder's current position. Accept and
 * reject call methods of the host activity cast to FollowRequestActivity, so those two buttons
 * work only when the adapter lives there. The list is not changed here; removing a handled request
 * is up to whoever holds arrFollowRequest.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.activities.FollowRequestActivity
import com.taltadex.kidzoon.activities.MyProfileActivity
import com.taltadex.kidzoon.models.FollowRequest
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants

import kotlinx.android.synthetic.main.row_friend_request.view.*

/**
 * A user who asks to follow, per row: accept and reject go to FollowRequestActivity, the row opens
 * the user's profile.
 */
class FollowRequestAdapter(private val currActivity: Activity, var arrFollowRequest: ArrayList<FollowRequest>) :
    RecyclerView.Adapter<FollowRequestAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_friend_request, parent, false))
    }

    override fun getItemCount(): Int {
        return arrFollowRequest.size
    }

    // Only the name and picture are bound; the buttons hold no state, since they act on whatever
    // entry is at the position when tapped.
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val followRequest = arrFollowRequest[position]
        holder.itemView.tvFriendName.text = followRequest.name
        AppUtils.setPicassoImage(
            Constants.USER_IMAGE_URL + followRequest.image, holder.itemView.ivFriendImage,
            if (followRequest.gender == "female") R.drawable.ic_female else R.drawable.ic_male
        )
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Listeners are set once per holder and read the position at tap time, so a recycled
            // holder acts on its current entry; NO_POSITION means the row is leaving, and the tap
            // is dropped.
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    // Opens the requester's profile by id with request code 1234.
                    MyProfileActivity.open(currActivity, arrFollowRequest[adapterPosition].id, 1234)
            }
            itemView.tvAccept.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    (currActivity as FollowRequestActivity).onAcceptRequest(arrFollowRequest[adapterPosition])
            }
            itemView.tvReject.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    (currActivity as FollowRequestActivity).onRejectRequest(arrFollowRequest[adapterPosition])
            }
        }
    }
}
