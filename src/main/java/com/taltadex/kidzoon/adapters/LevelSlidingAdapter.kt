/*
 * Feeds a sliding list of levels, one page per level. Each page shows a level caption, the same
 * crown image in two views and a lock icon chosen by status. It keeps the activity for inflating
 * views and looking up strings, and reads levels from a list it never changes.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.models.Level
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import kotlinx.android.synthetic.main.row_level_sliding.view.*

class LevelSlidingAdapter : RecyclerView.Adapter<LevelSlidingAdapter.MyViewHolder> {
    var curr_activity: Activity
    private val item: List<Level>

    constructor(curr_activity: Activity, item: List<Level>) {
        this.curr_activity = curr_activity
        this.item = item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(curr_activity).inflate(R.layout.row_level_sliding, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return item.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val data = item[position]

        // The caption is the level string resource, a space, then data.level as given.
        holder.itemView.tvLevelStatus.text = curr_activity.getString(R.string.level) + " " + data.level

        val url_detail_crown = Constants.LEVEL_URL + data.image
        AppUtils.setPicassoImage(url_detail_crown, holder.itemView.ivCrownDetail, R.drawable.ic_crown_drawer)

        // Same URL as above, built again for the second crown view.
        val level_crown_url = Constants.LEVEL_URL + data.image
        AppUtils.setPicassoImage(level_crown_url, holder.itemView.ivCrownLevel, R.drawable.ic_crown_drawer)

        // 1 = unlocked, 2 = current, 3 = locked
        when (data.status) {
            // Status 2 shows the green lock, 3 the plain lock and 1 hides it. Each visible branch
            // sets its image because a recycled page may hold the other one, and any other status
            // leaves the icon as it was.
            2 -> {
                holder.itemView.ivLock.visibility = View.VISIBLE
                holder.itemView.ivLock.setImageResource(R.drawable.ic_green_lock)
            }

            3 -> {
                holder.itemView.ivLock.visibility = View.VISIBLE
                holder.itemView.ivLock.setImageResource(R.drawable.ic_lock)
            }

            1 -> holder.itemView.ivLock.visibility = View.GONE
        }
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
