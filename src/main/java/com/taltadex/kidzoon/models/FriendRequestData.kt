package com.taltadex.kidzoon.models

/**
 * One page of received friend invitations, with the total count.
 */
class FriendRequestData {
    var data: List<FriendRequest>? = null
    var total: Int = 0
}
