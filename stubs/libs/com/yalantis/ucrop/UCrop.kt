// Stand-in (stubs/) for uCrop (com.yalantis.ucrop): the served uCrop 2.2.0 is built on the old
// support library, whose resources clash with AndroidX. Only what the app calls: build a crop
// request for a source and an output uri, start UCropActivity for REQUEST_CROP, read the output.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.net.Uri

class UCrop private constructor(source: Uri, destination: Uri) {

    private val intent = Intent()
        .putExtra(EXTRA_INPUT_URI, source)
        .putExtra(EXTRA_OUTPUT_URI, destination)

    /** The result has this width to height ratio, cut from the middle of the image. */
    fun withAspectRatio(x: Float, y: Float): UCrop {
        intent.putExtra(EXTRA_ASPECT_RATIO_X, x).putExtra(EXTRA_ASPECT_RATIO_Y, y)
        return this
    }

    /** The result is scaled down to fit within width x height. */
    fun withMaxResultSize(width: Int, height: Int): UCrop {
        intent.putExtra(EXTRA_MAX_SIZE_X, width).putExtra(EXTRA_MAX_SIZE_Y, height)
        return this
    }

    fun start(activity: Activity) {
        activity.startActivityForResult(intent.setClass(activity, UCropActivity::class.java), REQUEST_CROP)
    }

    companion object {
        const val REQUEST_CROP = 69

        internal const val EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri"
        internal const val EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri"
        internal const val EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX"
        internal const val EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY"
        internal const val EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX"
        internal const val EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY"

        fun of(source: Uri, destination: Uri) = UCrop(source, destination)

        /** The uri of the cropped image in a REQUEST_CROP result. */
        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)
    }
}
