package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.activities.CreatePostActivity
import com.taltadex.kidzoon.activities.FeedDetailActivity
import com.taltadex.kidzoon.models.Gif
import kotlinx.android.synthetic.main.row_gif.view.*
import java.util.ArrayList

/**
 * Binds a list of GIFs and passes the tapped one's url to the hosting screen; the host must be
 * CreatePostActivity or FeedDetailActivity for a tap to do anything.
 */
class GifAdapters(
    private var currActivity: Activity,
    private var arrPhoto: ArrayList<Gif>
) :
    RecyclerView.Adapter<GifAdapters.MyViewHolder>(), Filterable {

    // the GIFs shown: all of arrPhoto, or those the search filter kept
    private var arrShown: List<Gif> = arrPhoto


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.row_gif,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return arrShown.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val data = arrShown[position]

        // asGif() makes Glide decode the url as an animated GIF, and centerCrop fills the image
        // view without letterboxing.
        Glide.with(currActivity).asGif().load(data.url).centerCrop().into(holder.itemView.ivGif)

    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Hands the picked GIF back to whichever screen hosts the list
            itemView.setOnClickListener {
                // Each known host is checked by type; in any other activity the tap is silently
                // ignored, as is a tap on a row with no position yet. A null url throws here
                // through the non-null assertion.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                if (currActivity is CreatePostActivity) {
                    val url = arrShown[adapterPosition].url
                    (currActivity as CreatePostActivity).onGifSelected(url!!)
                } else if (currActivity is FeedDetailActivity) {
                    val url = arrShown[adapterPosition].url
                    (currActivity as FeedDetailActivity).onGifSelected(url!!)
                }

            }
        }

    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(query: CharSequence?): FilterResults {
            val results = FilterResults()
            results.values = if (query.isNullOrBlank()) arrPhoto else arrPhoto.filter { it.url?.contains(query, true) == true }
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(query: CharSequence?, results: FilterResults) {
            arrShown = results.values as List<Gif>
            notifyDataSetChanged()
        }
    }

}
