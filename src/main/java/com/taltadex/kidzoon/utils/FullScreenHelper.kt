package com.taltadex.kidzoon.utils

import android.app.Activity
import android.view.View

/**
 * Hides the status and navigation bars while a player is in full screen, and brings them back.
 */
class FullScreenHelper(private val activity: Activity) {

    @Suppress("DEPRECATION")
    fun enterFullScreen() {
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    @Suppress("DEPRECATION")
    fun exitFullScreen() {
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}
