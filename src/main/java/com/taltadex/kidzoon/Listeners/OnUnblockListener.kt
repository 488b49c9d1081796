/*
 * One callback that passes a Block when its unblock is requested.
 */
package com.taltadex.kidzoon.Listeners

import com.taltadex.kidzoon.models.Block

interface OnUnblockListener {
    fun onUnblockFriend(block: Block)
}
