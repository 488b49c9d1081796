/*
 * Shows each Media of arrMedia as a grid tile and picks the URL base by kind. Videos load from the
 * video base with a play mark; photos load from the user or media image base, depending on
 * directory. A tap on a video opens the player with the same URL the tile used. A tap on a photo
 * passes the whole list and the tapped index to the gallery.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.activities.PhotoGalleryActivity
import com.taltadex.kidzoon.activities.VideoPlayerActivity
import com.taltadex.kidzoon.models.Media
import com.taltadex.kidzoon.utils.Constants

import kotlinx.android.synthetic.main.row_media_grid.view.*

/**
 * A grid tile per photo or video of a user. A photo opens the photo gallery at that photo, a
 * video the video player.
 */
class MediaGridAdapter(private val currActivity: Activity, var arrMedia: ArrayList<Media>) :
    RecyclerView.Adapter<MediaGridAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_media_grid, parent, false))
    }

    override fun getItemCount(): Int {
        return arrMedia.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val media = arrMedia[position]
        // is_video equal to 1 marks a video; any other value, 0 or otherwise, is treated as a
        // photo.
        if (media.is_video == 1) {
            // Both branches set ivPlay, since a recycled tile may come from the other kind.
            holder.itemView.ivPlay.visibility = View.VISIBLE
            // asBitmap makes Glide decode a still image from the video URL for the tile.
            Glide.with(currActivity).asBitmap().load(Constants.MEDIA_VIDEO_URL + media.filename)
                .placeholder(R.drawable.video_background).centerCrop().into(holder.itemView.ivMedia)
        } else {
            holder.itemView.ivPlay.visibility = View.GONE
            // Profile photos are served from the users folder, other photos from the media one.
            val url = if (media.directory == "uploads/users") Constants.USER_IMAGE_URL + media.filename
            else Constants.MEDIA_IMAGE_URL + media.filename
            Glide.with(currActivity).load(url).placeholder(R.drawable.post_grey).centerCrop().into(holder.itemView.ivMedia)
        }
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val media = arrMedia[position]
                if (media.is_video == 1) {
                    VideoPlayerActivity.open(currActivity, Constants.MEDIA_VIDEO_URL + media.filename)
                } else {
                    // The index is the tile's position in arrMedia; for example, the third tile
                    // opens the gallery at position 2.
                    PhotoGalleryActivity.open(currActivity, arrMedia, position)
                }
            }
        }
    }
}
