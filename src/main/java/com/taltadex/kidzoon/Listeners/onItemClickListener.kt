/*
 * Each callback passes the tapped message with its row holder and adapter position: opening an
 * image, playing audio, or downloading either one.
 */
package com.taltadex.kidzoon.Listeners

import com.taltadex.kidzoon.adapters.ChatAdapter
import com.taltadex.kidzoon.models.Message

/**
 * Clicks on the media of a chat row.
 */
interface onItemClickListener {
    fun onImageClickListener(message: Message, holder: ChatAdapter.MyViewHolder, position: Int)
    fun onAudioPlayClickListener(message: Message, holder: ChatAdapter.MyViewHolder, position: Int)
    fun onImageDownloadClickListener(message: Message, holder: ChatAdapter.MyViewHolder, position: Int)
    fun onAudioDownloadClickListener(message: Message, holder: ChatAdapter.MyViewHolder, position: Int)
}
