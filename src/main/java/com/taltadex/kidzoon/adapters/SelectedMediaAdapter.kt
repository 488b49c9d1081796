/*
 * Shows the chosen Media items as a strip of removable thumbnails. Each bind picks one branch from
 * the item's flags: images and videos load media.file, while GIFs and YouTube entries load from
 * media.directory. Videos and YouTube entries show a play icon, and images and videos show a
 * progress bar while isLoading is set. Tapping cancel removes the item from the list given to the
 * constructor, so whoever holds that list sees the removal.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.models.Media
import com.taltadex.kidzoon.utils.MyApplication
import com.taltadex.kidzoon.utils.YoutubeHelper

import java.util.ArrayList

import kotlinx.android.synthetic.main.row_selected_media.view.*

class SelectedMediaAdapter(
    val currActivity: Activity,
    val arrayList: ArrayList<Media>
) :
    RecyclerView.Adapter<SelectedMediaAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.row_selected_media, null)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val media = arrayList[position]
        // The flags are tried in this order and the first one equal to 1 wins; if none is 1, the
        // row keeps whatever it showed before.
        if (media.is_image == 1) {
            holder.itemView.ivPlay.visibility = View.GONE
            Glide.with(MyApplication.appContext)
                .load(media.file)
                .into(holder.itemView.ivSelectedImage)

            // The spinner only hides when this row is bound again after isLoading turns false.
            if (media.isLoading) {
                holder.itemView.pbSelectedImage.visibility = View.VISIBLE
            } else {
                holder.itemView.pbSelectedImage.visibility = View.GONE
            }
        } else if (media.is_gif == 1) {
            holder.itemView.ivPlay.visibility = View.GONE
            Glide.with(MyApplication.appContext)
                .asGif()
                .load(media.directory)
                .centerCrop()
                .into(holder.itemView.ivSelectedImage)

        } else if (media.is_youtube == 1) {
            holder.itemView.ivPlay.visibility = View.VISIBLE
            val vid = YoutubeHelper.getThumbnailUrl(media.directory)
            // Loading with the activity ties this request to the activity's lifecycle, unlike the
            // other branches.
            Glide.with(currActivity)
                .load(vid)
                .centerCrop()
                .into(holder.itemView.ivSelectedImage)

        } else if (media.is_video == 1) {
            holder.itemView.ivPlay.visibility = View.VISIBLE
            Glide.with(MyApplication.appContext)
                .load(media.file)
                .into(holder.itemView.ivSelectedImage)

            if (media.isLoading) {
                holder.itemView.pbSelectedImage.visibility = View.VISIBLE
            } else {
                holder.itemView.pbSelectedImage.visibility = View.GONE
            }
        }
    }

    // Every position gets its own view type, so rows are never recycled across positions
    override fun getItemViewType(position: Int): Int {
        return position
    }

    // An inner class, so the click listener can reach the outer arrayList and
    // notifyDataSetChanged.
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.ivCancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // remove(media) drops the first element equal to this one; the full refresh
                    // rebinds every row because later positions shift down by one. A tap before
                    // that refresh lays the rows out again has no position and is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return
                    val media = arrayList.get(getAdapterPosition())
                    arrayList.remove(media)
                    notifyDataSetChanged()
                }

            })
        }
    }
}
