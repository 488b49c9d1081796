package com.taltadex.kidzoon.models

import java.io.Serializable

/**
 * A level and what it takes and brings (activity items of type "how" and "new"). status is set by
 * the levels screen: 1 unlocked, 2 the user's current level, 3 locked.
 */
class Level : Serializable {
    var id: Int? = null
    var level: String = ""
    var image: String? = null
    var status: Int = 0
    var activity: ArrayList<Acti> = ArrayList()
    var chat_enabled: String? = null
}
