/*
 * Describes a friend both as a Room row in tbl_friends and as a Gson-parsed object. Fields marked
 * @Ignore, such as the nested message and level objects, stay out of the table, so the last
 * message is stored instead as the strMessage text in the lastMessage column.
 */
package com.taltadex.kidzoon.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Entity(tableName = "tbl_friends")
class Friend : Serializable {
    @Expose
    @SerializedName("gender")
    var gender: String? = null

    @Ignore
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

    @PrimaryKey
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

    @Ignore
    @Expose
    @SerializedName("levels")
    var levels: Level? = null

    @Ignore
    var is_friend:Int = 0

    @Ignore
    var isSelected = false

    /**
     * Defaults to an empty string, so this column holds a non-null value even when no last message
     * text has been set.
     */
    @ColumnInfo(name = "lastMessage")
    var strMessage = ""

}
