/*
 * Shows up to four media tiles for one post in a RecyclerView, choosing for each item whether to
 * draw a video frame with a play icon, a still image or an animated GIF. The adapter reads the
 * shared media list both to size itself and to bind rows, and counts the items past the fourth
 * into a "more" label on the last tile. The fourth tile's still image is blurred with Picasso,
 * while every other load goes through Glide with the application context. Tapping any tile opens
 * the post's detail screen.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.activities.FeedDetailActivity
import com.taltadex.kidzoon.models.Media
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.MyApplication.Companion.appContext
import com.squareup.picasso.Picasso

import java.util.ArrayList

import jp.wasabeef.picasso.transformations.BlurTransformation
import kotlinx.android.synthetic.main.row_post_media.view.*

class PostMediaAdapter(
    val currActivity: Activity,
    val arrayList: ArrayList<Media>,
    var postId: Int
) : RecyclerView.Adapter<PostMediaAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_post_media, null)
        return MyViewHolder(view)
    }

    // At most four items are shown; the fourth carries the "more" overlay
    override fun getItemCount(): Int {
        // With seven items this returns 4, and with three it returns 3, so a bound position is
        // always a valid index into the list.
        return if (arrayList.size > 3) {
            4
        } else {
            arrayList.size
        }
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The position is always below the item count, and the count never exceeds the list size,
        // so this lookup stays in range.
        val media = arrayList[position]
        // The branch depends on the total list size, not on the position, so the overlay logic
        // only runs when some items are left out.
        if (arrayList.size > 3) {
            if (position != 3) {
                holder.itemView.tvMore.visibility = View.GONE
                // The flags are checked in the order video, image, GIF, and the first one equal to
                // 1 wins. If no flag is set, none of the three branches changes the media views.
                if (media.is_video==1){
                    holder.itemView.vvRowPostMedia.visibility = View.GONE
                    holder.itemView.ivRowPostMedia.visibility = View.VISIBLE
                    holder.itemView.ivPlay.visibility = View.VISIBLE
                    // The thumbnail is requested as a bitmap from the video URL, so the tile shows
                    // a still frame and not a playing video.
                    Glide.with(appContext)
                        .asBitmap()
                        .load(Constants.MEDIA_VIDEO_URL + media.filename)
                        .centerCrop()
                        .into(holder.itemView.ivRowPostMedia)

                }
                else if (media.is_image==1){
                    holder.itemView.vvRowPostMedia.visibility = View.GONE
                    holder.itemView.ivRowPostMedia.visibility = View.VISIBLE
                    holder.itemView.ivPlay.visibility = View.GONE
                    Glide.with(appContext)
                        .load(Constants.MEDIA_IMAGE_URL + media.filename)
                        .placeholder(R.drawable.post_grey)
                        .into(holder.itemView.ivRowPostMedia)
                }
                else if (media.is_gif==1){
                    holder.itemView.vvRowPostMedia.visibility = View.GONE
                    holder.itemView.ivRowPostMedia.visibility = View.VISIBLE
                    holder.itemView.ivPlay.visibility = View.GONE
                    // GIFs load from the media's directory string, not from a base URL plus the
                    // filename as images and videos do.
                    Glide.with(appContext)
                        .asGif()
                        .load(media.directory.toString())
                        .fitCenter()
                        .placeholder(R.drawable.post_grey)
                        .into(holder.itemView.ivRowPostMedia)
                }
            }else{
                // Only the tile at position 3 shows the overlay, and it still renders its own
                // media underneath.
                holder.itemView.tvMore.visibility = View.VISIBLE
                if (media.is_video==1){
                    holder.itemView.vvRowPostMedia.visibility = View.GONE
                    holder.itemView.ivRowPostMedia.visibility = View.VISIBLE
                    holder.itemView.ivPlay.visibility = View.VISIBLE
                    Glide.with(appContext)
                        .asBitmap()
                        .load(Constants.MEDIA_VIDEO_URL + media.filename)
                        .centerCrop()
                        .into(holder.itemView.ivRowPostMedia)

                }
                else if (media.is_image==1){
                    holder.itemView.vvRowPostMedia.visibility = View.GONE
                    holder.itemView.ivRowPostMedia.visibility = View.VISIBLE
                    holder.itemView.ivPlay.visibility = View.GONE
                    // Only a still image on this tile is blurred. Video and GIF items here load
                    // the same way as on the other tiles.
                    Picasso.get()
                        .load(Constants.MEDIA_IMAGE_URL + media.filename)
                        .transform(BlurTransformation(appContext, 5, 1))
                        .into(holder.itemView.ivRowPostMedia)

                }
                else if (media.is_gif==1){
                    holder.itemView.vvRowPostMedia.visibility = View.GONE
                    holder.itemView.ivRowPostMedia.visibility = View.VISIBLE
                    holder.itemView.ivPlay.visibility = View.GONE
                    Glide.with(appContext)
                        .asGif()
                        .load(media.directory.toString())
                        .fitCenter()
                        .placeholder(R.drawable.post_grey)
                        .into(holder.itemView.ivRowPostMedia)
                }
                // The count is the number of items past the four tiles shown. For example, nine
                // items give "5 + " followed by the localized word.
                holder.itemView.tvMore.text = (arrayList.size-4).toString()+" + "+currActivity.getString(R.string.more)
            }
        }else{
            // Both overlays are hidden first, and the video branch below turns the play icon back
            // on.
            holder.itemView.tvMore.visibility = View.GONE
            holder.itemView.ivPlay.visibility = View.GONE
            if (media.is_video==1){
                holder.itemView.vvRowPostMedia.visibility = View.GONE
                holder.itemView.ivRowPostMedia.visibility = View.VISIBLE
                holder.itemView.ivPlay.visibility = View.VISIBLE
                Glide.with(appContext)
                    .asBitmap()
                    .load(Constants.MEDIA_VIDEO_URL + media.filename)
                    .centerCrop()
                    .into(holder.itemView.ivRowPostMedia)

            }
            else if (media.is_image==1){
                holder.itemView.vvRowPostMedia.visibility = View.GONE
                holder.itemView.ivRowPostMedia.visibility = View.VISIBLE
                // This path sets no placeholder-free crop mode and never touches ivPlay, so it
                // relies on the reset above to hide the play icon.
                Glide.with(appContext)
                    .load(Constants.MEDIA_IMAGE_URL + media.filename)
                    .placeholder(R.drawable.post_grey)
                    .into(holder.itemView.ivRowPostMedia)
            }
            else if (media.is_gif==1){
                holder.itemView.vvRowPostMedia.visibility = View.GONE
                holder.itemView.ivRowPostMedia.visibility = View.VISIBLE
                Glide.with(appContext)
                    .asGif()
                    .load(media.directory.toString())
                    .placeholder(R.drawable.post_grey)
                    .into(holder.itemView.ivRowPostMedia)
            }
        }
    }

    // Each position gets its own view type, so rows are never reused across positions
    override fun getItemViewType(position: Int): Int {
        return position
    }

    // An inner class, so the click handler can reach the adapter's activity and post id.
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // Every tile opens the same post, whichever media was tapped. postId is read when the
            // click happens, so assigning a new value later also changes where tiles that are
            // already bound navigate.
            itemView.setOnClickListener {
                FeedDetailActivity.open(currActivity, postId)
            }

        }
    }
}
