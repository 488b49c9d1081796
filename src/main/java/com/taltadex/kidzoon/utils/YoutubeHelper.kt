package com.taltadex.kidzoon.utils

/**
 * Reads the video id out of the YouTube links users paste (watch?v=, youtu.be/, embed/, shorts/).
 */
object YoutubeHelper {
    private val VIDEO_ID = Regex("(?:youtu\\.be/|[?&]v=|/embed/|/shorts/|/v/)([A-Za-z0-9_-]{11})")

    /** Base of the still image YouTube keeps for each video; a setting like the server URLs. */
    var THUMBNAIL_URL: String = System.getProperty("kidzoon.youtubeThumbnail", "https://img.youtube.com/vi/")

    /** The video's still image (thumbnail URL), or null when the link holds no id. */
    fun getThumbnailUrl(url: String?): String? =
        extractVideoIdFromUrl(url)?.let { "$THUMBNAIL_URL$it/0.jpg" }

    /** The bare video id, or null when the link holds none. */
    fun extractVideoIdFromUrl(url: String?): String? =
        url?.let { VIDEO_ID.find(it)?.groupValues?.get(1) }
}
