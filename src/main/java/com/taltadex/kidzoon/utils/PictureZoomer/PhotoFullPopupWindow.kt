package com.taltadex.kidzoon.utils.PictureZoomer

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.bumptech.glide.Glide

/**
 * Shows an image over the whole screen in a zoomable view, with a close button; back closes it
 * too. It opens as soon as it is made.
 */
open class PhotoFullPopupWindow internal constructor(anchor: View, image: Any?) : PopupWindow(anchor.context) {

    /** imageUrl may be a still image or a GIF. */
    constructor(anchor: View, imageUrl: String) : this(anchor, imageUrl as Any?)

    init {
        val context = anchor.context
        val root = FrameLayout(context)
        root.setBackgroundColor(Color.BLACK)
        val imageView = TouchImageView(context)
        root.addView(imageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val close = TextView(context)
        close.text = "\u00d7"
        close.textSize = 32f
        close.setTextColor(Color.WHITE)
        close.setPadding(40, 16, 40, 16)
        close.setOnClickListener { dismiss() }
        root.addView(close, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        contentView = root
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        isFocusable = true
        Glide.with(context).load(image).into(imageView)
        showAtLocation(anchor, Gravity.CENTER, 0, 0)
    }
}
