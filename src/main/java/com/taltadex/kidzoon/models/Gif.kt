package com.taltadex.kidzoon.models

import java.io.Serializable

/**
 * A GIF of the search results; url is the GIF file.
 */
class Gif : Serializable {
    var url: String? = null
}
