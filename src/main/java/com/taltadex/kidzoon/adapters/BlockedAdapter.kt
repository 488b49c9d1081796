/*
 * Lists blocked users in a RecyclerView, and each row shows a name, a profile image and an unblock
 * control. Binding fills the row from arrBlock. The tap handler looks up the Block at the row's
 * current position and passes it to listener. The adapter never removes that entry from arrBlock.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.taltadex.kidzoon.Listeners.OnUnblockListener
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.models.Block
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants

import kotlinx.android.synthetic.main.row_blocked_user.view.*

class BlockedAdapter(private val currActivity: Activity, var listener: OnUnblockListener, var arrBlock: ArrayList<Block>) : RecyclerView.Adapter<BlockedAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_blocked_user, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val block = arrBlock[position]
        // No separator is added between the URL prefix and block.image, so any slash must already
        // be in one of them.
        val img = Constants.USER_IMAGE_URL + block.image

        holder.itemView.tvBlockedName.text = block.name

        // Set Profile Image

        if(block.gender == "female") {
            // Only the exact string "female" selects the female drawable; any other gender value,
            // including an empty one, gets the male drawable.
            AppUtils.setPicassoImage(img, holder.itemView.ivFriendImage, R.drawable.ic_female)
        }
        else {
            AppUtils.setPicassoImage(img, holder.itemView.ivFriendImage, R.drawable.ic_male)
        }
    }

    override fun getItemCount(): Int {
        return arrBlock.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The listener is attached once, when the holder is created, rather than on every bind, so
         * a recycled holder still has a single handler.
         */
        init {
            itemView.tvUnblock.setOnClickListener {
                // The position is read at click time, not at bind time, so the tap maps to the row
                // currently shown even after the list shifts. A row being removed has no position.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val block = arrBlock[adapterPosition]
                listener.onUnblockFriend(block)
            }
        }
    }
}
