/*
 * Shows each Media item as a zoomable gallery page whose image Picasso loads from a URL built from
 * the item's filename. onCreateViewHolder inflates row_gallery, and onBindViewHolder picks one of
 * two base URLs by the item's directory and loads into the row's ivGallery view. The holder keeps
 * no state of its own, so every bind looks up the view again.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.taltadex.kidzoon.PhotoFullPopupWindow.TouchImageView
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.models.Media
import com.taltadex.kidzoon.utils.Constants
import com.squareup.picasso.Picasso

class PagerAdapter(var curr_activity: Activity, private val item: List<Media>) : RecyclerView.Adapter<PagerAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Passing parent with attachToRoot false lets the row take the parent's layout params,
        // while RecyclerView attaches the view itself.
        val v = LayoutInflater.from(curr_activity).inflate(R.layout.row_gallery, parent, false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return item.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val media = item[position]

        // User uploads are served from a different base URL than other media
        if (media.directory == "uploads/users") {
            val path = Constants.USER_IMAGE_URL + media.filename

            // The cast requires ivGallery in row_gallery to be a TouchImageView. The placeholder
            // shows until the download finishes.
            Picasso.get().load(path)
                .placeholder(R.drawable.ic_photo)
                .into(holder.itemView.findViewById<View>(R.id.ivGallery) as TouchImageView)

        } else {
            // Only an exact "uploads/users" match takes the first branch. Any other directory,
            // such as "uploads/posts" with filename "a.jpg", loads MEDIA_IMAGE_URL + "a.jpg".
            val path = Constants.MEDIA_IMAGE_URL + media.filename

            Picasso.get().load(path)
                .placeholder(R.drawable.ic_photo)
                .into(holder.itemView.findViewById<View>(R.id.ivGallery) as TouchImageView)
        }
    }

    inner class MyViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView)
}
