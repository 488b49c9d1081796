/*
 * Displays one media item as a zoomable image. create stores the Media in the arguments under
 * "banner". onCreateView reads it back, picks a base URL from the item's directory, and has
 * Picasso load the image into the layout's TouchImageView, showing a placeholder drawable until it
 * arrives.
 */
package com.taltadex.kidzoon.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.models.Media
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.PictureZoomer.TouchImageView
import com.squareup.picasso.Picasso

class PhotoBannerFragment:Fragment() {

    private lateinit var rootView:View
    private lateinit var currActivity:Activity
    private var arrPhoto:ArrayList<Media> = arrayListOf()
    private lateinit var media:Media

    companion object{
        fun create(photoBanner:Media):PhotoBannerFragment{
            val photoBannerFragment:PhotoBannerFragment= PhotoBannerFragment()
            val bundle:Bundle= Bundle()
            bundle.putSerializable("banner",photoBanner)
            photoBannerFragment.arguments=bundle
            return photoBannerFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView=inflater.inflate(R.layout.fragment_photo_banner,container,false)
        currActivity=activity!!
        // This throws if arguments are null or the "banner" entry is missing, so the fragment must
        // be built through create.
        media=this.arguments!!.getSerializable("banner") as Media
        // User uploads are served from a different base URL than other media
        when(media.directory){
            "uploads/users"-> Picasso.get()
                .load(Constants.USER_IMAGE_URL+media)
                .placeholder(R.drawable.ic_photo)
                .into(rootView.findViewById<TouchImageView>(R.id.ivImage))
            else-> Picasso.get()
                .load(Constants.MEDIA_IMAGE_URL+media)
                .placeholder(R.drawable.ic_photo)
                .into(rootView.findViewById<TouchImageView>(R.id.ivImage))
        }
        // Picasso loads the image asynchronously, so the view is returned before the image is
        // filled in.
        return rootView
    }

}
