/*
 * Pairs a post id with its report count; both are mutable Ints.
 */
package com.taltadex.kidzoon.models

data class PostReport(
    var post_id: Int,
    var reports: Int
)
