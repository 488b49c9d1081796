/*
 * Lists a post's media as rounded thumbnails and opens the matching full viewer on tap. Each Media
 * is sorted by its is_video, is_image, is_gif and is_youtube flags, each compared to 1.
 * onBindViewHolder picks the thumbnail source and the ivPlay icon, and the click listener on each
 * holder reads the same arrayList item to open a video player, a zoom popup or a YouTube screen.
 * Binding checks gif before youtube and the click checks youtube before gif, so an item with
 * several flags set can show one kind and open another.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.siyamed.shapeimageview.RoundedImageView
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.activities.VideoPlayerActivity
import com.taltadex.kidzoon.activities.YoutubeVideoActivity
import com.taltadex.kidzoon.models.Media
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.MyApplication
import com.taltadex.kidzoon.utils.PictureZoomer.PhotoFullPopupWindow
import com.taltadex.kidzoon.utils.YoutubeHelper

import java.util.ArrayList

class PostDetailsMediaAdapter(val currActivity: Activity, val arrayList: ArrayList<Media>) : RecyclerView.Adapter<PostDetailsMediaAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // With a null root, the root layout params of row_post_details_media are not applied, and
        // the layout manager's defaults are used instead.
        return             MyViewHolder(LayoutInflater.from(parent.context).inflate( R.layout.row_post_details_media, null))
    }

    inner class MyViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {


        init {
            // The listener is set once per holder and reads adapterPosition at click time, so it
            // follows whichever item the holder currently shows.
            itemView.setOnClickListener {
                val currMedia = arrayList[adapterPosition]
                if (currMedia.is_video == 1) {
                    // The same MEDIA_VIDEO_URL + filename address serves as the thumbnail source
                    // in onBindViewHolder.
                    val url = Constants.MEDIA_VIDEO_URL + currMedia.filename
                    VideoPlayerActivity.open(currActivity,url)
                }
                else if (currMedia.is_image==1){
                    val url = Constants.MEDIA_IMAGE_URL + currMedia.filename
                    PhotoFullPopupWindow(itemView, url)
                }
                else if (currMedia.is_youtube==1){
                    // Here directory holds the YouTube link itself, and the extracted id must be
                    // non-null for YoutubeVideoActivity.open.
                    val videoID = YoutubeHelper.extractVideoIdFromUrl(currMedia.directory)
                    YoutubeVideoActivity.open(currActivity,videoID!!)
                }
                else if (currMedia.is_gif==1) {
                    // GIF items keep their full URL in directory, so no base URL is prepended.
                    val url = currMedia.directory
                    PhotoFullPopupWindow(itemView, url)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val currMedia = arrayList[position]

        // Every branch sets ivPlay's visibility explicitly because holders are reused, and a row
        // would otherwise keep the icon from its previous item.
        if(currMedia.is_video == 1) {
            holder.itemView.findViewById<ImageView>(R.id.ivPlay).visibility =View.VISIBLE

            // asBitmap makes Glide decode a still frame from the video URL to use as the
            // thumbnail.
            Glide.with(MyApplication.appContext)
                .asBitmap()
                .load(Constants.MEDIA_VIDEO_URL+currMedia.filename).centerCrop()
                .into(holder.itemView.findViewById<RoundedImageView>(R.id.ivPostImage))
        }
        else if(currMedia.is_image == 1) {
            holder.itemView.findViewById<ImageView>(R.id.ivPlay).visibility =View.GONE

            Glide.with(MyApplication.appContext)
                .load(Constants.MEDIA_IMAGE_URL + currMedia.filename)
                .placeholder(R.drawable.post_grey)
                .into(holder.itemView.findViewById<RoundedImageView>(R.id.ivPostImage))
        }
        else if(currMedia.is_gif == 1){
            holder.itemView.findViewById<ImageView>(R.id.ivPlay).visibility =View.GONE

            Glide
                .with(MyApplication.appContext)
                .asGif()
                .load(currMedia.directory.toString()).centerCrop()
                .placeholder(R.drawable.post_grey)
                .into(holder.itemView.findViewById<RoundedImageView>(R.id.ivPostImage))
        }
        else if(currMedia.is_youtube == 1){
            holder.itemView.findViewById<ImageView>(R.id.ivPlay).visibility =View.VISIBLE

            // videoID holds the thumbnail URL for the YouTube link. Loading with currActivity ties
            // the request to that activity's lifecycle.
            val videoID = YoutubeHelper.getThumbnailUrl(currMedia.directory)
            Glide.with(currActivity).load(videoID).centerCrop()
                .into(holder.itemView.findViewById<RoundedImageView>(R.id.ivPostImage))
        }
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    /**
     * Each position is its own view type, so five items give types 0 to 4 and holders are never
     * shared between positions. onCreateViewHolder ignores the type, so every row uses the same
     * layout.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
