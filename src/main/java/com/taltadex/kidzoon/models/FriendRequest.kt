package com.taltadex.kidzoon.models

import java.io.Serializable

/**
 * A user who sent a friend invitation (or who may see a post); id is that user's id.
 */
class FriendRequest : Serializable {
    var id: Int = 0
    var name: String? = null
    var image: String? = null
    var gender: String? = null
    var level: Int? = null
}
