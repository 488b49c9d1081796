/*
 * Gson model of a notification payload: each field maps from the named JSON key, and any key
 * missing from the JSON leaves its field null.
 */
package com.taltadex.kidzoon.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Notifications : Serializable {
    @SerializedName("title")
    @Expose
    var title: String? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("notify_type")
    @Expose
    var notifyType: String? = null

    @SerializedName("to_id")
    @Expose
    var toId: Int? = null

    @SerializedName("store_notification")
    @Expose
    var storeNotification: Int? = null

    /**
     * Unlike the other snake_case keys, this one must arrive spelled exactly chatHistory.
     */
    @SerializedName("chatHistory")
    @Expose
    var chatHistory: ChatHistory? = null
}
