package com.taltadex.kidzoon.models

import java.io.Serializable

/**
 * A user who asked to follow the signed-in user's private account; id is that user's id.
 */
class FollowRequest : Serializable{
    var id: Int = 0
    var name: String? = null
    var image: String? = null
    var gender: String? = null
}
