package com.taltadex.kidzoon.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Friend : Serializable {
    @Expose
    @SerializedName("gender")
    var gender: String? = null

    @Expose
    @SerializedName("lastMessage")
    var lastMessage: Message? = null
    var chat_enabled: String?= null

    @Expose
    @SerializedName("image")
    var image: String? = null

    @Expose
    @SerializedName("last_connected_at")
    var lastConnectedAt: String? = null

    @SerializedName("created_at")
    var createdAt: String? = null

    @Expose
    @SerializedName("id")
    var id: Int? = null

    @Expose
    @SerializedName("last_status")
    var lastStatus: String? = null

    @Expose
    @SerializedName("iBlocked")
    var iBlocked: Int? = null

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("unreadCount")
    var unreadCount: Int? = null

    @Expose
    @SerializedName("level")
    var level: Int? = null

    @Expose
    @SerializedName("levels")
    var levels: Level? = null

    /**
     * Non-null with default 0, which stays when the key is absent.
     */
    var is_friend:Int = 0

    var isSelected = false
        get() = field

    var strMessage = ""
        get() = field

}
