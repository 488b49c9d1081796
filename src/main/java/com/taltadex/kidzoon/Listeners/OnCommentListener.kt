/*
 * Two callbacks that pass a Comment when it is liked or disliked.
 */
package com.taltadex.kidzoon.Listeners

import com.taltadex.kidzoon.models.Comment

interface OnCommentListener {
    fun onCommentLikeListener(comment: Comment)
    fun onCommentDislikeListener(comment: Comment)
}
