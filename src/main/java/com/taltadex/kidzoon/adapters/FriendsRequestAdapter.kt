/*
 * Binds FriendRequest entries to row_friend_request rows, the same layout follow requests use,
 * with the sender's name and a picture whose placeholder is picked from gender. Accept and reject
 * go to the OnFriendRequestListener given at construction, so any host that implements it can use
 * the adapter. The list itself is never changed here; removing a handled request and notifying is
 * left to whoever holds arrFriendRequest.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.taltadex.kidzoon.Listeners.OnFriendRequestListener
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.activities.MyProfileActivity
import com.taltadex.kidzoon.models.FriendRequest
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants

import kotlinx.android.synthetic.main.row_friend_request.view.*

/**
 * A received friend request per row: accept and reject go to the listener, the row opens the
 * sender's profile (request 1234, handled by FriendRequestActivity).
 */
class FriendsRequestAdapter(
    private val currActivity: Activity,
    var listener: OnFriendRequestListener,
    var arrFriendRequest: ArrayList<FriendRequest>
) : RecyclerView.Adapter<FriendsRequestAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_friend_request, parent, false))
    }

    override fun getItemCount(): Int {
        return arrFriendRequest.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val friendRequest = arrFriendRequest[position]
        holder.itemView.tvFriendName.text = friendRequest.name
        // Any gender other than "female", null included, gets the male placeholder.
        AppUtils.setPicassoImage(
            Constants.USER_IMAGE_URL + friendRequest.image, holder.itemView.ivFriendImage,
            if (friendRequest.gender == "female") R.drawable.ic_female else R.drawable.ic_male
        )
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Each tap reads adapterPosition when it happens rather than the position bound, so
            // after inserts or removals the right request is opened or answered; NO_POSITION drops
            // the tap.
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    MyProfileActivity.open(currActivity, arrFriendRequest[adapterPosition].id, 1234)
            }
            itemView.tvAccept.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    listener.onAcceptRequest(arrFriendRequest[adapterPosition])
            }
            itemView.tvReject.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    listener.onRejectRequest(arrFriendRequest[adapterPosition])
            }
        }
    }
}
