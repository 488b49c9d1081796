/*
 * Holds one comment as mutable Serializable fields. reply nests another Comment, so replies form a
 * chain that ends where reply is null.
 */
package com.taltadex.kidzoon.models

import java.io.Serializable

/**
 * The is_ flags are Int rather than Boolean. id, media, message, reply, like_data and both last_
 * fields may be null.
 */
data class Comment (
    var comments: Int,
    var created_at: String,
    var id: Int?,
    var image: String,
    var is_gif: Int,
    var is_hashtag: Int,
    var post_comments: Int,
    var is_image: Int,
    var is_video: Int,
    var is_youtube: Int,
    var last_connected_at: Any?,
    var last_status: Any?,
    var level: Int,
    var like_data: String?,
    var likes: Int,
    var local_id: String,
    var media: Media?,
    var message: String?,
    var name: String,
    var reply: Comment?,
    var user_id: Int
): Serializable
