/*
 * Single callback that receives a nullable, mutable list of messages.
 */
package com.taltadex.kidzoon.Room.Listeners

import com.taltadex.kidzoon.models.Message

interface MessageListeners {
    fun onGetAllMessages(messages: MutableList<Message>?)
}
