package com.taltadex.kidzoon.fragments

import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/**
 * Picasso callback that loads the same url into the view again after the first load succeeds or
 * fails.
 */
class ProfileFragmentSetImage1(private val thisSetImage: ImageView, private val url: String, private val placeHolder: Int) : Callback {
    override fun onSuccess() {
        Picasso.get()
            .load(url)
            .placeholder(placeHolder)
            .into(thisSetImage)
    }

    override fun onError(e: Exception?) {
        Picasso.get()
            .load(url)
            .placeholder(placeHolder)
            .into(thisSetImage)
    }
}
