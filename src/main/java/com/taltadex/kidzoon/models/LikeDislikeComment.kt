package com.taltadex.kidzoon.models

/**
 * The like count of a comment after it was liked or disliked.
 */
class LikeDislikeComment {
    var post_comment_id: Int? = null
    var likes: Int = 0
}
