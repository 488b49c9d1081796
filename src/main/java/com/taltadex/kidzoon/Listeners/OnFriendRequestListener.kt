/*
 * Two callbacks that pass a FriendRequest when it is accepted or rejected.
 */
package com.taltadex.kidzoon.Listeners

import com.taltadex.kidzoon.models.FriendRequest

interface OnFriendRequestListener {
    fun onAcceptRequest(friendRequest: FriendRequest)
    fun onRejectRequest(friendRequest: FriendRequest)
}
