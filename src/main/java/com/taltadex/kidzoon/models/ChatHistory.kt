/*
 * Gson fills these nullable fields from the JSON keys named in each @SerializedName, and any
 * absent key stays null. Being Serializable, the object can be put into an Intent or Bundle extra.
 */
package com.taltadex.kidzoon.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The message a chat push carries, with its sender's name and image.
 */
class ChatHistory : Serializable {
    @Expose
    @SerializedName("sender_id")
    var senderId: Int? = null

    @Expose
    @SerializedName("sender_name")
    var senderName: String? = null

    @Expose
    @SerializedName("sender_image")
    var senderImage: String? = null

    @Expose
    @SerializedName("message")
    var message: String? = null

    @Expose
    @SerializedName("media_type")
    var mediaType: String? = null

    @Expose
    @SerializedName("filename")
    var filename: String? = null
}
