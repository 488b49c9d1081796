/*
 * Shows a grid of gallery tiles from a list of strings, where each entry is either an image file
 * path or the marker "CAMERA". Binding loads a path through Picasso or shows the camera icon for
 * the marker. Tapping a tile opens CameraActivity for the marker or hands the path to the host
 * activity.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.activities.CameraActivity
import com.taltadex.kidzoon.activities.CreatePostActivity
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.row_image_camera_gallary.view.*
import java.io.File
import java.util.ArrayList

class ImageGalleryAdapter(val currActivity: Activity,val arrayList: ArrayList<String>) : RecyclerView.Adapter<ImageGalleryAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_image_camera_gallary, null))
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        var data =arrayList.get(position);

        // The "CAMERA" entry is the tile that opens the camera instead of a file path
        when(data){

            "CAMERA"->holder.itemView.ivImage.setImageResource(R.drawable.ic_camera)
            else->{
                val myfile = File(data)
                Picasso.get().load(myfile).into(holder.itemView.ivImage)
            }
        }
    }


    /**
     * Returning the position makes every row its own view type, so a holder is only reused for the
     * same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {


                // The string at the tapped position picks the action. A file tile needs the host
                // to be CreatePostActivity, as the cast below throws in any other activity.
                val data=arrayList.get(adapterPosition)

                when(data){

                    "CAMERA"->{
                        CameraActivity.open(currActivity, 2, "uploads/media/image/", 1002)
                    }

                    else->{
                        (currActivity as CreatePostActivity).onSelectImage(data)
                    }
                }
            }

        }
    }
}
