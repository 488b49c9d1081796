/*
 * A RecyclerView adapter that shows chat messages as sender or receiver rows, picking the layout
 * by comparing each message's senderId with the id of the user stored in AppPreferences. Each bind
 * sets up one of four row kinds from mediaType: text, video thumbnail, image or audio clip. Image
 * and download taps go to the listener. Audio plays through one shared MediaPlayer, tracked by
 * mPlayingPosition and mAudioPlayingHolder. performPlayButtonClick swaps or toggles clips, and
 * this adapter, as the Handler.Callback, re-posts itself every 100 ms to move the playing row's
 * seek bar and time label; stopPlayer releases the player and clears that state.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.media.MediaPlayer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.siyamed.shapeimageview.RoundedImageView
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.Listeners.onItemClickListener
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.models.Message
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.MyApplication
import com.squareup.picasso.Picasso

import jp.wasabeef.picasso.transformations.BlurTransformation

import kotlinx.android.synthetic.main.row_chat_receiver.view.*
import kotlinx.android.synthetic.main.row_chat_sender.view.*

class ChatAdapter(
    private var currActivity: Activity,
    private var arrChat: ArrayList<Message>,
    private var listener: onItemClickListener
) :
    RecyclerView.Adapter<ChatAdapter.MyViewHolder>(), Handler.Callback {
    // Values returned by getItemViewType and checked in onCreateViewHolder and onBindViewHolder;
    // any other value would leave the inflated view null.
    val VIEW_TYPE_SENDER = 1
    var VIEW_TYPE_RECEIVER = 2
    // Message codes for the two tick loops: receiver rows use MSG_UPDATE_SEEK_BAR and sender rows
    // use the OWN_MSG code. Because the codes differ, removeMessages can stop one side's loop
    // without touching the other.
    val MSG_UPDATE_SEEK_BAR = 1845
    val MSG_UPDATE_SEEK_BAR_OWN_MSG = 1846
    // Holds at most one clip. It is created in startMediaPlayer and released in
    // performPlayButtonClick or releaseMediaPlayer, and only releaseMediaPlayer sets it back to
    // null.
    var mediaPlayer: MediaPlayer? = null

    // Built with this adapter as its callback, so every delayed tick posted here ends up in
    // handleMessage on the looper of the thread that constructed the adapter.
    val uiUpdateHandler = Handler(this)
    // Index into arrChat of the clip loaded in mediaPlayer, or -1 when no clip is selected;
    // binding compares it with each row's position to decide which holder shows live progress.
    var mPlayingPosition = -1
    // Holder that receives progress and icon updates. Binding reassigns it whenever the playing
    // position is bound into a holder, so the ticks follow the row after the list is recycled.
    var mAudioPlayingHolder: RecyclerView.ViewHolder? = null
    // Read once when the adapter is built and used by getItemViewType. performPlayButtonClick and
    // releaseMediaPlayer read the preferences again on each call.
    val user =
        AppPreferences.getInstance(MyApplication.appContext).userDetails

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    // Only the two view type values inflate a layout. Any other viewType reaches the !! with a
    // null view and throws.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        var view: View? = null
        if (viewType == VIEW_TYPE_SENDER) {
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_chat_sender, parent, false)
        } else if (viewType == VIEW_TYPE_RECEIVER) {
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_chat_receiver, parent, false)
        }
        return MyViewHolder(view!!)
    }

    override fun getItemCount(): Int {
        return arrChat.size
    }

    // Dispatches on holder.itemViewType, which getItemViewType set from the same senderId test, so
    // each bind method only touches views that exist in its layout.
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val arrData = arrChat.get(position)
        when (holder.itemViewType) {
            VIEW_TYPE_SENDER -> bindSenderMessageData(holder, arrData, position)
            VIEW_TYPE_RECEIVER -> bindReceiverMessageData(holder, arrData, position)
        }
    }

    // A message whose senderId equals the stored user's id gets the sender layout (1), and every
    // other message gets the receiver layout (2). When no user or id is stored, the right side is
    // null, so only messages with a null senderId count as sent.
    override fun getItemViewType(position: Int): Int {
        return if (arrChat.get(position).senderId == user?.data?.id) {
            VIEW_TYPE_SENDER
        } else {
            VIEW_TYPE_RECEIVER
        }
    }

    // Fills a receiver row. Click listeners are set again on every bind because holders are
    // recycled, and each lambda captures this bind's model and position.
    private fun bindReceiverMessageData(
        holder: MyViewHolder,
        model: Message,
        position: Int
    ) {
        holder.itemView.ivReceiverImage.setOnClickListener {
            listener.onImageClickListener(
                model,
                holder,
                position
            )
        }
        holder.itemView.ivReceiverImageDownload.setOnClickListener {
            // Stores the row index on the item view before notifying the listener, so code that
            // later holds only this holder can tell which row asked for the download.
            holder.itemView.setTag(position)
            listener.onImageDownloadClickListener(model, holder, position)
        }

        holder.itemView.ivReceiverDownloadAudio.setOnClickListener {
            holder.itemView.setTag(position)
            listener.onAudioDownloadClickListener(model, holder, position)
        }

        holder.itemView.ivReceiverPlayAudio.setOnClickListener {
            performPlayButtonClick(model, holder)
        }

        // A null mediaType means a plain text row. Otherwise the match is by substring, tested in
        // the order video, image, audio, so a value such as "video/mp4" takes the video branch and
        // only the first match applies.
        if (model.mediaType != null) {
            holder.itemView.tvReceiverMessage?.visibility = View.GONE
            if (model.mediaType!!.contains("video")) {
                //video
                holder.itemView.rlReceiverMedia.visibility = View.VISIBLE
                holder.itemView.ivReceiverPlay.visibility = View.VISIBLE
                holder.itemView.llReceiverAudio.visibility = View.GONE
                // Glide is asked for a bitmap of the video URL, which here serves as the thumbnail
                // behind the play overlay.
                Glide.with(currActivity).asBitmap()
                    .load(Constants.MEDIA_VIDEO_URL + model.filename).centerCrop()
                    .into(holder.itemView.findViewById<RoundedImageView>(R.id.ivReceiverImage))
            } else if (model.mediaType!!.contains("image")) {
                //image
                holder.itemView.rlReceiverMedia.visibility = View.VISIBLE
                holder.itemView.ivReceiverPlay.visibility = View.GONE
                holder.itemView.llReceiverAudio.visibility = View.GONE

                // A local copy, looked up by originalFilename, is shown sharp and hides the
                // download button. Without one, the server image is loaded blurred and the
                // download button appears, so tapping it is how the sharp image is obtained.
                if (AppUtils.isFileDownloaded(
                        MyApplication.appContext,
                        model.originalFilename!!
                    )
                ) {
                    Picasso.get().load(
                        AppUtils.getDownloadedFile(
                            MyApplication.appContext,
                            model.originalFilename!!
                        )
                    )
                        .into(holder.itemView.findViewById<RoundedImageView>(R.id.ivReceiverImage))
                    holder.itemView.ivReceiverImageDownload.visibility = View.GONE
                } else {
                    Picasso.get()
                        .load(Constants.MEDIA_IMAGE_URL + model.filename)
                        .transform(BlurTransformation(MyApplication.appContext, 25, 1))
                        .into(holder.itemView.findViewById<RoundedImageView>(R.id.ivReceiverImage))
                    holder.itemView.ivReceiverImageDownload.visibility = View.VISIBLE
                }
            } else if (model.mediaType!!.contains("audio")) {
                //audios
                holder.itemView.llReceiverAudio.visibility = View.VISIBLE
                holder.itemView.rlReceiverMedia.visibility = View.GONE
                holder.itemView.tvReceiverMessage.visibility = View.GONE

                // The play button is shown only when the clip exists on disk, so play taps reach
                // performPlayButtonClick only for rows whose audio isAudioDownloaded reported.
                if (AppUtils.isAudioDownloaded(currActivity, model.originalFilename!!)) {
                    //audio downloaded
                    holder.itemView.ivReceiverPlayAudio.visibility = View.VISIBLE
                    holder.itemView.ivReceiverDownloadAudio.visibility = View.GONE
                } else {
                    //audio not downloaded
                    holder.itemView.ivReceiverPlayAudio.visibility = View.GONE
                    holder.itemView.ivReceiverDownloadAudio.visibility = View.VISIBLE
                }

                if (model.duration != null) {
                    // The duration is treated as seconds and scaled to milliseconds for parseTime;
                    // a duration of 12 becomes 12000.
                    holder.itemView.tvReceiverAudioTime.text =
                        AppUtils.parseTime(model.duration!!.toLong() * 1000)
                }

                // When this row is the playing one, the holder is taken over as the target for
                // ticks and updatePlayingView restores its progress and icon. Any other row is
                // reset to progress 0 and the play icon, which also cancels ticks if this recycled
                // holder was the tracked one.
                if (position == mPlayingPosition) {
                    mAudioPlayingHolder = holder
                    updatePlayingView(holder.itemViewType)
                } else {
                    updateInitialPlayerView(holder, holder.itemViewType)
                }

                holder.itemView.seekbarReceiver.setOnSeekBarChangeListener(object :
                    SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        // Programmatic progress updates arrive with fromUser false, so they never
                        // feed back into the player. Only user drags on the row currently playing
                        // seek, to the same percent of the clip that the bar shows.
                        if (fromUser && mediaPlayer != null && position == mPlayingPosition) {
                            // For example, progress 40 on a 50000 ms clip seeks to 40 * 50000 /
                            // 100 = 20000 ms. Multiplying before dividing keeps integer division
                            // from dropping small percents to zero.
                            mediaPlayer!!.seekTo(progress * mediaPlayer!!.duration / 100)
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {}
                })
            } else {
                // For an unrecognised mediaType every media block is hidden, and the text view was
                // already hidden above, so the row shows only its time.
                holder.itemView.ivReceiverPlay.visibility = View.GONE
                holder.itemView.rlReceiverMedia.visibility = View.GONE
                holder.itemView.llReceiverAudio.visibility = View.GONE
            }
        } else {
            //text message
            holder.itemView.rlReceiverMedia.visibility = View.GONE
            holder.itemView.tvReceiverMessage.visibility = View.VISIBLE
            holder.itemView.llReceiverAudio.visibility = View.GONE

            holder.itemView.tvReceiverMessage.setText(model.message)
        }
        // createdAt is parsed with the server's UTC chat format and shown in the target time
        // format. Every row kind reaches this line.
        holder.itemView.tvReceiverTime.text = AppUtils.convertDateFormat(
            model.createdAt,
            AppUtils.serverChatUTCDateTimeFormat, AppUtils.targetTimeFormat
        )
    }

    // Mirrors bindReceiverMessageData on the sender layout's view ids, with the same branch order,
    // download checks, playing-row handling and seek rule.
    private fun bindSenderMessageData(holder: MyViewHolder, model: Message, position: Int) {
        holder.itemView.ivSenderImage.setOnClickListener {
            listener.onImageClickListener(
                model,
                holder,
                position
            )
        }
        holder.itemView.ivSenderImageDownload.setOnClickListener {
            holder.itemView.setTag(position)
            listener.onImageDownloadClickListener(model, holder, position)
        }
        holder.itemView.ivSenderDownloadAudio.setOnClickListener {
            holder.itemView.setTag(position)
            listener.onAudioDownloadClickListener(model, holder, position)
        }

        holder.itemView.ivSenderPlayAudio.setOnClickListener {
            performPlayButtonClick(model, holder)
        }

        if (model.mediaType != null) {
            holder.itemView.tvSenderMessage?.visibility = View.GONE
            if (model.mediaType!!.contains("video")) {
                //video
                holder.itemView.rlSenderMedia.visibility = View.VISIBLE
                holder.itemView.llSenderAudio.visibility = View.GONE
                holder.itemView.ivSenderPlay.visibility = View.VISIBLE
                Glide.with(currActivity).asBitmap()
                    .load(Constants.MEDIA_VIDEO_URL + model.filename).centerCrop()
                    .into(holder.itemView.findViewById<RoundedImageView>(R.id.ivSenderImage))
            } else if (model.mediaType!!.contains("image")) {
                //image
                holder.itemView.rlSenderMedia.visibility = View.VISIBLE
                holder.itemView.llSenderAudio.visibility = View.GONE
                holder.itemView.ivSenderPlay.visibility = View.GONE

                if (AppUtils.isFileDownloaded(
                        MyApplication.appContext,
                        model.originalFilename!!
                    )
                ) {
                    // The local file is loaded without the blur and the download button is hidden;
                    // the else branch shows the blurred server copy instead.
                    Picasso.get()
                        .load(
                            AppUtils.getDownloadedFile(
                                MyApplication.appContext,
                                model.originalFilename
                            )
                        )
                        .into(holder.itemView.findViewById<RoundedImageView>(R.id.ivSenderImage))

                    holder.itemView.ivSenderImageDownload.visibility = View.GONE
                } else {
                    Picasso.get()
                        .load(Constants.MEDIA_IMAGE_URL + model.filename)
                        .transform(BlurTransformation(MyApplication.appContext, 25, 1))
                        .into(holder.itemView.findViewById<RoundedImageView>(R.id.ivSenderImage))
                    holder.itemView.ivSenderImageDownload.visibility = View.VISIBLE
                }
            } else if (model.mediaType!!.contains("audio")) {
                // audio
                holder.itemView.rlSenderMedia.visibility = View.GONE
                holder.itemView.llSenderAudio.visibility = View.VISIBLE
                if (AppUtils.isAudioDownloaded(currActivity, model.originalFilename!!)) {
                    //audio downloaded
                    holder.itemView.ivSenderPlayAudio.visibility = View.VISIBLE
                    holder.itemView.ivSenderDownloadAudio.visibility = View.GONE
                } else {
                    //audio not downloaded
                    holder.itemView.ivSenderPlayAudio.visibility = View.GONE
                    holder.itemView.ivSenderDownloadAudio.visibility = View.VISIBLE
                }
                if (model.duration != null) {
                    holder.itemView.tvAudioTimeSender.setText(
                        AppUtils.parseTime(
                            model.duration!!.toLong() * 1000
                        )
                    )
                }

                // Rebinding the playing position takes over this holder for ticks; other audio
                // rows are reset to idle.
                if (position == mPlayingPosition) {
                    mAudioPlayingHolder = holder
                    updatePlayingView(holder.itemViewType)
                } else {
                    updateInitialPlayerView(holder, holder.itemViewType)
                }

                holder.itemView.seekbarSender.setOnSeekBarChangeListener(object :
                    SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        // Programmatic progress updates arrive with fromUser false, so they never
                        // feed back into the player. Only user drags on the row currently playing
                        // seek, to the same percent of the clip that the bar shows.
                        if (fromUser && mediaPlayer != null && position == mPlayingPosition) {
                            // Same percent-to-milliseconds seek as on receiver rows, limited to
                            // user drags on the playing row.
                            mediaPlayer!!.seekTo(progress * mediaPlayer!!.duration / 100)
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {}
                })
            } else {
                holder.itemView.ivSenderPlay.visibility = View.GONE
                holder.itemView.rlSenderMedia.visibility = View.GONE
                holder.itemView.llSenderAudio.visibility = View.GONE
            }
        } else {
            //message
            holder.itemView.rlSenderMedia.visibility = View.GONE
            holder.itemView.llSenderAudio.visibility = View.GONE
            holder.itemView.tvSenderMessage.visibility = View.VISIBLE
            holder.itemView.tvSenderMessage.setText(model.message)

        }
        holder.itemView.tvSenderTime.text = AppUtils.convertDateFormat(
            model.createdAt,
            AppUtils.serverChatUTCDateTimeFormat, AppUtils.targetTimeFormat
        )
    }

    // Syncs mAudioPlayingHolder with the player for one side. While playing, it schedules the
    // first tick in 100 ms and handleMessage keeps the loop going; when paused, it removes pending
    // ticks so the loop stops. The progress is a percent, e.g. position 15000 of 60000 ms gives
    // 25. Any exception, such as division by zero from a zero duration, is printed and the row is
    // left as it was.
    private fun updatePlayingView(viewType: Int) {
        if (viewType == VIEW_TYPE_SENDER) {
            if (mediaPlayer == null || mAudioPlayingHolder == null) {
                return
            }

            try {
                // Reads fall back to nothing when a view is missing in the holder, because of the
                // ?. on each view lookup.
                mAudioPlayingHolder!!.itemView.seekbarSender?.progress =
                    mediaPlayer!!.currentPosition * 100 / mediaPlayer!!.duration
                if (mediaPlayer!!.isPlaying) {
                    uiUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK_BAR_OWN_MSG, 100)
                    if (mAudioPlayingHolder != null) {
                        mAudioPlayingHolder!!.itemView.ivSenderPlayAudio?.setImageResource(R.drawable.ic_white_audio_play)
                    }
                } else {
                    uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR_OWN_MSG)
                    if (mAudioPlayingHolder != null) {
                        mAudioPlayingHolder!!.itemView.ivSenderPlayAudio?.setImageResource(R.drawable.play_selected)
                    }
                }

                if (mAudioPlayingHolder != null) {
                    mAudioPlayingHolder!!.itemView.tvAudioTimeSender?.text =
                        AppUtils.parseTime(mediaPlayer!!.currentPosition.toLong())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (viewType == VIEW_TYPE_RECEIVER) {
            // Receiver branch: the same steps with the receiver seek bar, icon, time label and the
            // MSG_UPDATE_SEEK_BAR code.
            if (mediaPlayer == null || mAudioPlayingHolder == null) {
                return
            }

            try {
                mAudioPlayingHolder!!.itemView.seekbarReceiver?.progress =
                    mediaPlayer!!.currentPosition * 100 / mediaPlayer!!.duration
                if (mediaPlayer!!.isPlaying) {
                    uiUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK_BAR, 100)
                    if (mAudioPlayingHolder != null) {
                        mAudioPlayingHolder!!.itemView.ivReceiverPlayAudio?.setImageResource(R.drawable.ic_audio_play)
                    }
                } else {
                    uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR)
                    if (mAudioPlayingHolder != null) {
                        mAudioPlayingHolder!!.itemView.ivReceiverPlayAudio?.setImageResource(R.drawable.play_selected)
                    }
                }

                if (mAudioPlayingHolder != null) {
                    mAudioPlayingHolder!!.itemView.tvReceiverAudioTime?.text =
                        AppUtils.parseTime(mediaPlayer!!.currentPosition.toLong())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Puts a row into its idle look: progress 0 and the play icon. Cancelling ticks only when this
    // holder is the tracked one keeps a recycled holder from being overwritten by another row's
    // playback.
    private fun updateInitialPlayerView(
        holder: RecyclerView.ViewHolder,
        viewType: Int
    ) {
        if (viewType == VIEW_TYPE_SENDER) {
            if (holder === mAudioPlayingHolder) {
                uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR_OWN_MSG)
            }

            holder.itemView.seekbarSender.progress = 0
            holder.itemView.ivSenderPlayAudio.setImageResource(R.drawable.play_selected)
        } else if (viewType == VIEW_TYPE_RECEIVER) {
            if (holder === mAudioPlayingHolder) {
                uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR)
            }

            holder.itemView.seekbarReceiver.progress = 0
            holder.itemView.ivReceiverPlayAudio.setImageResource(R.drawable.play_selected)
        }

    }

    // Each tick computes the percent from the player, writes it and the elapsed time into the
    // tracked holder's views found by id, and posts the same code again 100 ms later. The loop
    // ends only through removeMessages in updatePlayingView, updateInitialPlayerView or
    // updateNonPlayingView. Returning false for other codes leaves them to the Handler's own
    // handling.
    override fun handleMessage(msg: android.os.Message): Boolean {
        if (msg.what == MSG_UPDATE_SEEK_BAR) {
            val progress: Int =
                (mediaPlayer!!.currentPosition * 100 / mediaPlayer!!.duration)
            if (mAudioPlayingHolder != null) {
                val receiverseekbar: SeekBar? =
                    mAudioPlayingHolder?.itemView?.findViewById<SeekBar>(R.id.seekbarReceiver)
                if (receiverseekbar != null) {
                    receiverseekbar.progress = progress
                }
            }
            if (mAudioPlayingHolder != null) {
                val tvReceiverAudioTime =
                    mAudioPlayingHolder?.itemView?.findViewById<TextView>(R.id.tvReceiverAudioTime)
                if (tvReceiverAudioTime != null) {
                    tvReceiverAudioTime.setText(
                        AppUtils.parseTime(mediaPlayer!!.currentPosition.toLong())
                    )
                }
            }
            uiUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK_BAR, 100)
            return true
        } else if (msg.what == MSG_UPDATE_SEEK_BAR_OWN_MSG) {
            // Sender-side tick, identical except for the view ids and the OWN_MSG code.
            val progress: Int =
                (mediaPlayer!!.currentPosition * 100 / mediaPlayer!!.duration)
            if (mAudioPlayingHolder != null) {
                val senderseekbar =
                    mAudioPlayingHolder?.itemView?.findViewById<SeekBar>(R.id.seekbarSender)
                if (senderseekbar != null) {
                    senderseekbar.progress = progress
                }
            }
            if (mAudioPlayingHolder != null) {
                val tvAudioTimeSender =
                    mAudioPlayingHolder?.itemView?.findViewById<TextView>(R.id.tvAudioTimeSender)
                if (tvAudioTimeSender != null) {
                    tvAudioTimeSender.setText(
                        AppUtils.parseTime(mediaPlayer!!.currentPosition.toLong())
                    )
                }
            }
            uiUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK_BAR_OWN_MSG, 100)
            return true
        }
        return false
    }

    // Does nothing when no player exists; otherwise resets the playing row, releases the player
    // and clears mPlayingPosition.
    fun stopPlayer() {
        if (mediaPlayer != null) {
            releaseMediaPlayer()
        }
    }

    // Handles a play tap. The row is found with indexOf, so the first equal message wins. Tapping
    // the selected clip toggles pause and start. Tapping another clip resets the previous row,
    // releases the old player and starts the new clip. After completion, mPlayingPosition is -1,
    // so tapping the same row again starts it afresh through the else branch. updatePlayingView at
    // the end starts or stops the tick loop to match the result.
    private fun performPlayButtonClick(
        message: Message,
        myViewHolder: MyViewHolder
    ) {
        val index = arrChat.indexOf(message)
        var prevRecordingitem: Message? = null

        // Read before mPlayingPosition is overwritten below, because it names the row that has to
        // be reset.
        prevRecordingitem = if (mPlayingPosition == -1) {
            null
        } else {
            arrChat.get(mPlayingPosition)
        }
        if (index == mPlayingPosition) {
            //play current recording
            if (mediaPlayer == null) {
                // The clip is selected but no player exists, so nothing is toggled.
                return
            } else if (mediaPlayer!!.isPlaying) {
                mediaPlayer?.pause()
            } else {
                mediaPlayer?.start()
            }
        } else {
            mPlayingPosition = index
            if (mediaPlayer != null) {

                if (mAudioPlayingHolder != null && prevRecordingitem != null) {
                    // Stays 0 when the previous message has no duration, so its label then shows
                    // parseTime(0).
                    var duration: Long = 0
                    val user = AppPreferences.getInstance(currActivity).userDetails
                    if (prevRecordingitem.duration != null) {
                        duration = prevRecordingitem.duration!!.toLong() * 1000
                    }
                    // Decides the previous row's side with the same senderId test as
                    // getItemViewType, so the right label and seek bar are reset. For example, if
                    // row 5 is playing and row 3 is tapped, row 5 shows its full duration and
                    // progress 0.
                    if (prevRecordingitem.senderId == user?.data?.id) {
                        if (mAudioPlayingHolder != null) {
                            if (mAudioPlayingHolder != null) {
                                val tvAudioTimeSender =
                                    mAudioPlayingHolder?.itemView?.findViewById<TextView>(R.id.tvAudioTimeSender)
                                if (tvAudioTimeSender != null) {
                                    tvAudioTimeSender.setText(AppUtils.parseTime(duration))
                                }
                            }
                        }
                        updateNonPlayingView(mAudioPlayingHolder!!, VIEW_TYPE_SENDER)
                    } else {
                        if (mAudioPlayingHolder != null) {
                            val tvReceiverAudioTime =
                                mAudioPlayingHolder?.itemView?.findViewById<TextView>(R.id.tvReceiverAudioTime)
                            if (tvReceiverAudioTime != null) {
                                tvReceiverAudioTime.setText(
                                    AppUtils.parseTime(
                                        duration
                                    )
                                )
                            }
                        }
                        updateNonPlayingView(mAudioPlayingHolder!!, VIEW_TYPE_RECEIVER)
                    }
                }
                // The old player is released here and replaced in startMediaPlayer without first
                // being set to null.
                mediaPlayer?.release()
            }
            // Set before startMediaPlayer, which starts playback only when a holder is tracked.
            mAudioPlayingHolder = myViewHolder
            startMediaPlayer(message)
        }
        updatePlayingView(myViewHolder.itemViewType)
    }

    private fun updateNonPlayingView(
        holder: RecyclerView.ViewHolder,
        viewType: Int
    ) {
        if (viewType == VIEW_TYPE_SENDER) {
            if (holder === mAudioPlayingHolder) {
                uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR_OWN_MSG)
            }
            holder.itemView.seekbarSender.progress = 0
            holder.itemView.ivSenderPlayAudio.setImageResource(R.drawable.play_selected)
        } else if (viewType == VIEW_TYPE_RECEIVER) {
            if (holder === mAudioPlayingHolder) {
                uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR)
            }

            holder.itemView.seekbarReceiver.progress = 0
            holder.itemView.ivReceiverPlayAudio.setImageResource(R.drawable.play_selected)
        }
    }

    // Plays the locally downloaded copy named by originalFilename. setDataSource and prepare run
    // synchronously. If either throws, that player is released and a fresh one gets the source
    // without prepare. Completion runs releaseMediaPlayer, which resets the row and the selection.
    // Exceptions from the retry are caught by the outer block and printed.
    private fun startMediaPlayer(recordingItem: Message) {
        val audioFile = AppUtils.getDownloadedAudioFile(
            currActivity,
            recordingItem.originalFilename!!
        )

        try {
            mediaPlayer = MediaPlayer()
            try {
                mediaPlayer!!.setDataSource(audioFile.path)
                mediaPlayer!!.prepare()
            } catch (e: Exception) {
                e.printStackTrace()
                mediaPlayer!!.release()
                mediaPlayer = MediaPlayer()
                mediaPlayer!!.setDataSource(audioFile.path)
            }

            if (mediaPlayer == null) {
                return
            }

            mediaPlayer!!.setOnCompletionListener { releaseMediaPlayer() }
            if (mAudioPlayingHolder != null) {
                mediaPlayer!!.start() // Playing file
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Resets the playing row first, choosing the side by senderId. That cancels its tick loop
    // before the player is nulled, and handleMessage reads mediaPlayer with !! on every tick.
    // mAudioPlayingHolder is left as it is.
    private fun releaseMediaPlayer() {
        val user = AppPreferences.getInstance(currActivity).userDetails
        var recordingItem: Message? = null
        recordingItem = if (mPlayingPosition == -1) {
            null
        } else {
            arrChat.get(mPlayingPosition)
        }
        if (recordingItem != null) {
            if (recordingItem.senderId == user?.data?.id) {
                if (mAudioPlayingHolder != null) {
                    updateNonPlayingView(mAudioPlayingHolder!!, VIEW_TYPE_SENDER)
                }
            } else {
                if (mAudioPlayingHolder != null) {
                    updateNonPlayingView(mAudioPlayingHolder!!, VIEW_TYPE_RECEIVER)
                }
            }
        }
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
        // With -1, the next play tap on any row, including the one just finished, takes the path
        // that creates a new player.
        mPlayingPosition = -1
    }
}
