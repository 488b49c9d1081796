/*
 * Two callbacks that pass a Friend when it is added or removed.
 */
package com.taltadex.kidzoon.Listeners

import com.taltadex.kidzoon.models.Friend

interface OnFriendSelectedListener {
    fun onFriendAdd(friend: Friend)
    fun onFriendRemove(friend: Friend)
}
