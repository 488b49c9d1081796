/*
 * Shows a list of friends, each row with a name, a photo loaded from Constants.USER_IMAGE_URL plus
 * the friend's image path, and an icon showing whether the friend is selected. Tapping the icon
 * flips that friend's isSelected flag in the passed-in list, tells the listener with onFriendAdd
 * or onFriendRemove, then redraws every row so onBindViewHolder shows the new icon.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.siyamed.shapeimageview.RoundedImageView
import com.taltadex.kidzoon.Listeners.OnFriendSelectedListener
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants

class FriendsExceptAdapter(
    private val currActivity: Activity,
    var listener: OnFriendSelectedListener,
    var arrFriends: ArrayList<Friend>
) : RecyclerView.Adapter<FriendsExceptAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_friends_except, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return arrFriends.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val friend = arrFriends[position]
        // The icon is set in both branches on every bind, so a recycled row never keeps the icon
        // of the friend it showed before.
        if (friend.isSelected.not()) {
            holder.itemView.findViewById<ImageView>(R.id.ivExcept)
                .setImageResource(R.drawable.except)
        } else {
            holder.itemView.findViewById<ImageView>(R.id.ivExcept)
                .setImageResource(R.drawable.except_select)
        }
        holder.itemView.findViewById<TextView>(R.id.tvFriendName).text = friend.name
        AppUtils.setPicassoImage(
            Constants.USER_IMAGE_URL + friend.image,
            holder.itemView.findViewById<RoundedImageView>(R.id.ivFriendImage), R.drawable.ic_male
        )
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // The listener is attached once per holder, so it reads the friend at click time from
            // adapterPosition rather than capturing one at bind time.
            itemView.findViewById<ImageView>(R.id.ivExcept).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val position = adapterPosition
                        // The holder may have no position until the next layout pass
                        if (position == RecyclerView.NO_POSITION) {
                            return
                        }
                        val friend = arrFriends[position]
                        // The flag flips before the callback, so the listener sees the new state:
                        // an unselected friend becomes selected and onFriendAdd fires.
                        friend.isSelected = !friend.isSelected
                        if (friend.isSelected) {
                            listener.onFriendAdd(friend)
                        } else {
                            listener.onFriendRemove(friend)
                        }
                        // This rebinds every row, not only the tapped one.
                        notifyDataSetChanged()
                    }
                }
            )
        }
    }

}
