/*
 * Lists levels as rows, each showing the level text, a crown image loaded from a URL and a status
 * label. The row's background, lock icon and colors follow the level's status. Each branch of the
 * status switch restyles every part it touches, because rows are recycled and would otherwise keep
 * an earlier level's look. Tapping a row opens LevelDetailActivity with the whole list, the tapped
 * level and its position.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.activities.LevelDetailActivity
import com.taltadex.kidzoon.models.Level
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import kotlinx.android.synthetic.main.row_level.view.*
import java.util.ArrayList

class LevelAdapter(
    private var currActivity: Activity,
    private var arrLevels: ArrayList<Level>
) :
    RecyclerView.Adapter<LevelAdapter.MyViewholder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewholder {
        return MyViewholder(
            LayoutInflater.from(
                parent.context
            ).inflate(R.layout.row_level, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return arrLevels.size
    }

    override fun onBindViewHolder(holder: MyViewholder, position: Int) {
        val data: Level = arrLevels[position]

        holder.itemView.tvLevelCount.text = data.level

        // The crown URL is Constants.LEVEL_URL followed directly by the image name, with no
        // separator added; the crown drawable is passed to AppUtils along with it.
        val imgURL: String = Constants.LEVEL_URL + data.image
        AppUtils.setPicassoImage(imgURL, holder.itemView.ivCrown, R.drawable.ic_crown_drawer)

        // 1 = unlocked, 2 = current, 3 = locked
        when (data.status) {
            // A status outside 1 to 3 matches no branch, so the row keeps whatever background,
            // icon, label and colors its recycled view last had.
            1 -> {
                holder.itemView.rlLevel.setBackgroundResource(R.drawable.level_unlocked_bg)
                // Unlocked rows hide the lock icon. The other two branches make it visible again,
                // so the GONE set here does not carry over into them.
                holder.itemView.ivLockedStatus.visibility = View.GONE
                holder.itemView.tvLevelStatus.text = currActivity.getString(R.string.unlocked)
                holder.itemView.tvLevelStatus.setTextColor(
                    ContextCompat.getColor(
                        currActivity,
                        R.color.color_unlocked_text_level
                    )
                )
                holder.itemView.tvLevelCount.setTextColor(
                    ContextCompat.getColor(
                        currActivity,
                        R.color.color_unlocked_text_level
                    )
                )
            }

            3 -> {
                holder.itemView.rlLevel.setBackgroundResource(R.drawable.level_locked_bg)
                holder.itemView.ivLockedStatus.visibility = View.VISIBLE
                holder.itemView.ivLockedStatus.setImageResource(R.drawable.ic_lock)
                holder.itemView.tvLevelStatus.text = currActivity.getString(R.string.locked)
                // The label and the level number share one color per status, so both are set in
                // every branch.
                holder.itemView.tvLevelStatus.setTextColor(
                    ContextCompat.getColor(
                        currActivity,
                        R.color.color_locked_text_level
                    )
                )
                holder.itemView.tvLevelCount.setTextColor(
                    ContextCompat.getColor(
                        currActivity,
                        R.color.color_locked_text_level
                    )
                )
            }

            2 -> {
                holder.itemView.rlLevel.setBackgroundResource(R.drawable.level_current_bg)
                // The current level swaps in the green lock image; the locked branch sets the
                // plain one back, as a recycled row may have shown the green one.
                holder.itemView.ivLockedStatus.visibility = View.VISIBLE
                holder.itemView.ivLockedStatus.setImageResource(R.drawable.ic_green_lock)
                holder.itemView.tvLevelStatus.text = currActivity.getString(R.string.current)
                holder.itemView.tvLevelStatus.setTextColor(
                    ContextCompat.getColor(
                        currActivity,
                        R.color.color_current_text_level
                    )
                )
                holder.itemView.tvLevelCount.setTextColor(
                    ContextCompat.getColor(
                        currActivity,
                        R.color.color_current_text_level
                    )
                )
            }
        }
    }

    inner class MyViewholder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {

                // adapterPosition is read at tap time, so the level matches the row's current
                // place in arrLevels; position is the holder's own position property, sent along
                // as the index.
                val level = arrLevels[adapterPosition]
                LevelDetailActivity.open(currActivity, arrLevels, level, position)


            }

        }
    }
}
