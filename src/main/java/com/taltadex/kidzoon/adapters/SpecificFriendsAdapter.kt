/*
 * Binds Friend entries to row_specific_friend rows, drawing the select icon from isSelected, and
 * flips that flag when the icon is tapped. The selection lives on the Friend objects themselves,
 * so whoever holds arrFriends sees it directly. The listener hears of each add or remove as it
 * happens.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.taltadex.kidzoon.Listeners.OnFriendSelectedListener
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants

import kotlinx.android.synthetic.main.row_specific_friend.view.*

/**
 * Friends with a select toggle; a tap flips Friend.isSelected and reports it to the listener.
 */
class SpecificFriendsAdapter(
    private val currActivity: Activity,
    var listener: OnFriendSelectedListener,
    var arrFriends: ArrayList<Friend>
) : RecyclerView.Adapter<SpecificFriendsAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_specific_friend, parent, false))
    }

    override fun getItemCount(): Int {
        return arrFriends.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val friend = arrFriends[position]
        // Set in both states, because a recycled row would otherwise keep another friend's icon.
        holder.itemView.ivSelect.setImageResource(
            if (friend.isSelected) R.drawable.specific_friend_select else R.drawable.specific_friend_unselect
        )
        holder.itemView.tvFriendName.text = friend.name
        AppUtils.setPicassoImage(
            Constants.USER_IMAGE_URL + friend.image, holder.itemView.ivFriendImage,
            if (friend.gender == "female") R.drawable.ic_female else R.drawable.ic_male
        )
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Only the icon toggles; tapping elsewhere in the row does nothing.
            itemView.ivSelect.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val friend = arrFriends[position]
                // The flag is flipped before the listener runs, so onFriendAdd sees isSelected
                // true and onFriendRemove sees it false.
                friend.isSelected = !friend.isSelected
                if (friend.isSelected) {
                    listener.onFriendAdd(friend)
                } else {
                    listener.onFriendRemove(friend)
                }
                // Redraws every row, although only one changed.
                notifyDataSetChanged()
            }
        }
    }
}
