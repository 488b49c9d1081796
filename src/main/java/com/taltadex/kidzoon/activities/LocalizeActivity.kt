package com.taltadex.kidzoon.activities

import android.os.Bundle
import android.view.View

/**
 * The light twin of LocalizeDarkActivity: the same socket, locale, wake lock and keyboard
 * handling, with light (white) status-bar icons for the screens that colour the bar themselves.
 */
@Suppress("DEPRECATION")
open class LocalizeActivity : LocalizeDarkActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
}
