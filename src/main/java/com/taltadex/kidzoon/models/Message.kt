/*
 * Serves both as the Gson model of a chat message from getChatMessages and sendMessage and as a
 * Room row of tbl_messages, where each var becomes a column. Sizes, durations and timestamps are
 * kept as nullable strings, just as the server sends them.
 */
package com.taltadex.kidzoon.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A chat message, stored in tbl_messages. Media messages carry the uploaded file's name and
 * directory; text messages leave them null.
 */
@Entity(tableName = "tbl_messages")
class Message : Serializable {
    /**
     * The server id is the primary key, so the same message stored twice addresses the same row.
     */
    @PrimaryKey
    @Expose
    @SerializedName("id")
    var id: Int? = null

    @Expose
    @SerializedName("sender_id")
    var senderId: Int? = null

    @Expose
    @SerializedName("receiver_id")
    var receiverId: Int? = null

    @Expose
    @SerializedName("message")
    var message: String? = null

    @Expose
    @SerializedName("media_type")
    var mediaType: String? = null

    @Expose
    @SerializedName("directory")
    var directory: String? = null

    @Expose
    @SerializedName("original_filename")
    var originalFilename: String? = null

    @Expose
    @SerializedName("filename")
    var filename: String? = null

    @Expose
    @SerializedName("extension")
    var extension: String? = null

    @Expose
    @SerializedName("mime_type")
    var mimeType: String? = null

    @Expose
    @SerializedName("duration")
    var duration: String? = null

    @Expose
    @SerializedName("size")
    var size: String? = null

    @Expose
    @SerializedName("read_at")
    var readAt: String? = null

    @Expose
    @SerializedName("delivered_at")
    var deliveredAt: String? = null

    @Expose
    @SerializedName("created_at")
    var createdAt: String? = null

    /**
     * Matches the local_id form field that sendMessage posts.
     */
    @Expose
    @SerializedName("local_id")
    var localId: String? = null
}
