package com.taltadex.kidzoon.models

/**
 * One page of a friends, followers or following list, with the total count of the list.
 */
class FriendData {
    var data: List<Friend>? = null
    var total: Int? = null
}
