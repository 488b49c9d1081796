/*
 * Serves both as the Gson model of a notification from notificationList and as a Room row of
 * tbl_notification, keyed by the server id. Each text comes in a plain form and an en_ form, and
 * every field is nullable, staying null when its key is absent.
 */
package com.taltadex.kidzoon.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One notification of the list and of a push message, stored in tbl_notification. value holds the
 * id the notification is about (a post id for the post types).
 */
@Entity(tableName = "tbl_notification")
class NotificationData : Serializable {
    @PrimaryKey
    @Expose
    @SerializedName("id")
    var id: Int? = null

    /**
     * An integer flag kept as the server sends it; readAt is a separate timestamp field.
     */
    @Expose
    @SerializedName("it_is_read")
    var itIsRead: Int? = null

    @Expose
    @SerializedName("notify_type")
    var notifyType: String? = null

    @Expose
    @SerializedName("title")
    var title: String? = null

    @Expose
    @SerializedName("en_title")
    var enTitle: String? = null

    @Expose
    @SerializedName("description")
    var description: String? = null

    @Expose
    @SerializedName("en_description")
    var enDescription: String? = null

    @Expose
    @SerializedName("attribute")
    var attribute: String? = null

    @Expose
    @SerializedName("value")
    var value: Int? = null

    @Expose
    @SerializedName("created_at")
    var createdAt: String? = null

    @Expose
    @SerializedName("from_user_id")
    var fromUserId: Int? = null

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("image")
    var image: String? = null

    @Expose
    @SerializedName("gender")
    var gender: String? = null

    @Expose
    @SerializedName("read_at")
    var readAt: String? = null

    @Expose
    @SerializedName("updated_at")
    var updatedAt: String? = null

    /**
     * from_id keeps its JSON key as the Kotlin name; it is filled independently of fromUserId,
     * which is read from from_user_id.
     */
    @Expose
    @SerializedName("from_id")
    var from_id: Int? = null
}
