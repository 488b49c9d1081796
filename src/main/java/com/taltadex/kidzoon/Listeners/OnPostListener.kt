package com.taltadex.kidzoon.Listeners

import com.taltadex.kidzoon.models.Post

/**
 * Delivers the cached feed; an empty table arrives as null.
 */
interface OnPostListener {
    fun onGetAllPost(list: List<Post>?)
}
