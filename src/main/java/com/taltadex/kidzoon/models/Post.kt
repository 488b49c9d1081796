/*
 * A post that Gson reads from JSON and Room stores in tbl_post, keyed by id. Fields marked @Ignore
 * are parsed from JSON but never stored, so a post read back from the database lacks them.
 */
package com.taltadex.kidzoon.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Entity(tableName = "tbl_post")
class Post : Serializable {
    @SerializedName("comments")
    @Expose
    var comments: Int? = null

    @Ignore
    @SerializedName("commentData")
    var arrComment: ArrayList<Comment> = ArrayList()

    @SerializedName("original_privacy")
    @Expose
    var originalPrivacy: String? = null

    @SerializedName("local_id")
    @Expose
    var localId: String? = null

    @SerializedName("privacy")
    @Expose
    var privacy: String? = null

    @SerializedName("created_at")
    @Expose
    var createdAt: String? = null

    @SerializedName("original_created_at")
    @Expose
    var originalCreatedAt: String? = null

    @SerializedName("shares")
    @Expose
    var shares: Int? = null

    @SerializedName("posted_by_image")
    @Expose
    var postedByImage: String? = null

    @SerializedName("posted_by_gender")
    @Expose
    var postedByGender: String? = null

    @SerializedName("original_user_id")
    @Expose
    var originalUserId: Int? = null

    /**
     * Not stored, so a post loaded from the database has null media even if it had media when
     * saved.
     */
    @Ignore
    @SerializedName("media")
    @Expose
    var media: List<Media>? = null

    @SerializedName("posted_by")
    @Expose
    var postedBy: String? = null

    @SerializedName("is_gif")
    @Expose
    var itIsGif: Int? = null

    @SerializedName("is_hashtag")
    @Expose
    var itIsHashtag: Int? = null

    @SerializedName("user_id")
    @Expose
    var userId: Int? = null

    @SerializedName("original_message")
    @Expose
    var originalMessage: String? = null

    @SerializedName("is_image")
    @Expose
    var itIsImage: Int? = null

    @SerializedName("report_data")
    @Expose
    var reportData: String? = null

    /**
     * Room primary key from JSON id, so two posts with the same id map to one row.
     */
    @PrimaryKey
    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("original_posted_by_image")
    @Expose
    var originalPostedByImage: String? = null

    @SerializedName("original_posted_by")
    @Expose
    var originalPostedBy: String? = null

    @Ignore
    @SerializedName("is_following")
    @Expose
    var is_following: Int? = null

    @Ignore
    @SerializedName("is_friend")
    @Expose
    var is_friend: Int? = null

    @SerializedName("likes")
    @Expose
    var likes: Int? = null

    @SerializedName("is_video")
    @Expose
    var itIsVideo: Int? = null

    @SerializedName("is_shared")
    @Expose
    var itIsShared: Int? = null

    @SerializedName("like_data")
    @Expose
    var likeData: String? = null

    @SerializedName("is_youtube")
    @Expose
    var itIsYoutube: Int? = null

    var strMedia: String = ""
}
