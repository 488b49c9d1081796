/*
 * Callbacks receiving a nullable friend list and an unread count.
 */
package com.taltadex.kidzoon.Room.Listeners

import com.taltadex.kidzoon.models.Friend

interface FriendListeners {
    fun onGetAllFriends(friends:MutableList<Friend>?)
    fun onGetUnreadCount(unreadCount:Int)
}
