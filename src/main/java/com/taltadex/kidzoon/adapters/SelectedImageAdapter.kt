/*
 * Shows a strip of picked images in which the entries "CAMERA" and "GALLERY" draw fixed icons and
 * any other entry is read as a local file path loaded through Picasso. The adapter keeps the list
 * it was given, so changes the caller makes appear on the next bind. Rows have no click action.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.github.siyamed.shapeimageview.RoundedImageView
import com.taltadex.kidzoon.R
import com.squareup.picasso.Picasso

import java.io.File

class SelectedImageAdapter(
    val currActivity: Activity,
    val arrayList: ArrayList<String>
) :
    RecyclerView.Adapter<SelectedImageAdapter.MyViewHolder>() {

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.row_selected_image, null)
        )
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val imageModel = arrayList[position]
        // Matching is exact and case-sensitive, so "camera" would be treated as a file path.
        if (imageModel == "CAMERA") {
            holder.itemView.findViewById<RoundedImageView>(R.id.ivImage).setImageResource(R.drawable.ic_camera)

        } else if (imageModel == "GALLERY") {
            holder.itemView.findViewById<RoundedImageView>(R.id.ivImage).setImageResource(R.drawable.ic_gallery)

        } else {
            // The entry is wrapped as a File, so it must be a path on the device, not a URL.
            val f = File(imageModel)
            Picasso.get().load(f).into(holder.itemView.findViewById<RoundedImageView>(R.id.ivImage))
        }

    }

    /**
     * Each position gets its own view type, so a recycled holder is only reused for the same
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

}
