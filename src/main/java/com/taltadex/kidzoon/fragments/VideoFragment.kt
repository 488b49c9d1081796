package com.taltadex.kidzoon.fragments

import androidx.fragment.app.Fragment

/**
 * A grid of a user's videos; a video opens the video player.
 */
class VideoFragment : PhotosFragment() {

    override val mediaType = "video"

    companion object {
        fun create(userId: Int, type: Int): Fragment {
            return PhotosFragment.withArguments(VideoFragment(), userId, type)
        }
    }
}
