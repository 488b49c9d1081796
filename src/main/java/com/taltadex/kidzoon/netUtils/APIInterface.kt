/*
 * Declares each backend call as a Retrofit method; Retrofit builds the implementation, and
 * AppClient.client is the instance ProfileFragment calls. Most methods return an RxJava Single of
 * BaseResponse wrapping a model, which callers pass to ClientResponse.getRxResponse with their
 * CompositeDisposable; updateToken returns a Call and searchGif a raw String. Paths take their
 * values from @Path, URLs from @Query, and form bodies from @Field and @FieldMap. Retrofit leaves
 * out null headers, queries and fields, and a Single sends nothing until it is subscribed.
 */
package com.taltadex.kidzoon.netUtils

import com.taltadex.kidzoon.models.*
import io.reactivex.Single
import retrofit2.Call
import retrofit2.http.*

/**
 * The backend's REST API, relative to Constants.API_URL (searchGif: relative to the GIF base of
 * AppClient.tenorClient). Every own call sends the device id, device type and locale as headers;
 * the token goes in the Authorization header that AppClient adds. Bodies are form fields.
 */
interface APIInterface {

    // account

    @GET("countries")
    fun countries(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?): Single<BaseResponse<ArrayList<Country>>>

    // First sign-in step: posts the dial code and mobile number as form fields and answers with a
    // LoginWithOtp.
    @FormUrlEncoded
    @POST("login")
    fun login(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
              @Field("dial_code") dialCode: String, @Field("mobile") mobile: String): Single<BaseResponse<LoginWithOtp>>

    // Completes sign-in with the id, token and otp as form fields; the answer is a User carrying
    // access_token and expires_in.
    @FormUrlEncoded
    @POST("login/verify")
    fun verifyOtp(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                  @Field("id") id: Int, @Field("token") token: String, @Field("otp") otp: String): Single<BaseResponse<User>>

    // A POST without fields, so Retrofit sends an empty body; the current token goes only in the
    // Authorization header.
    @POST("token/refresh")
    fun getRefreshToken(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?): Single<BaseResponse<RefreshToken>>

    // Also a POST with an empty body; its answer carries no data.
    @POST("logout")
    fun logout(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?): Single<BaseResponse<Blank>>

    // The only method here that returns a Retrofit Call instead of a Single, so it is run with
    // execute or enqueue rather than subscribed; putting the field before the headers does not
    // change the request.
    @FormUrlEncoded
    @POST("device-token")
    fun updateToken(@Field("token") token: String,
                    @Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?): Call<String>

    @GET("settings")
    fun getSetting(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?): Single<BaseResponse<AppSetting>>

    @GET("settings/aws")
    fun getAWSSetting(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?): Single<BaseResponse<Aws>>

    // Profile updates post one or two form fields and answer with the whole updated Data.
    @FormUrlEncoded
    @POST("profile/gender")
    fun updateGender(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                     @Field("gender") gender: String): Single<BaseResponse<Data>>

    // dob is sent as the string given; Data describes it as yyyy-MM-dd.
    @FormUrlEncoded
    @POST("profile/name")
    fun updateNameDob(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                      @Field("name") name: String, @Field("dob") dob: String): Single<BaseResponse<Data>>

    // image is sent as a plain string field; no method in this interface uses multipart upload.
    @FormUrlEncoded
    @POST("profile/setup")
    fun setUpProfile(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                     @Field("image") image: String, @Field("username") username: String): Single<BaseResponse<Data>>

    // A GET here checks a name through the username query parameter, while the POST on the same
    // path changes it; only the HTTP method tells them apart.
    @GET("profile/username")
    fun checkUserName(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                      @Query("username") userName: String): Single<BaseResponse<Blank>>

    @FormUrlEncoded
    @POST("profile/username")
    fun changeUsername(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                       @Field("username") userName: String): Single<BaseResponse<Blank>>

    // privacy is posted as a string, and the answer's Data.privacy holds the stored value.
    @FormUrlEncoded
    @POST("profile/privacy")
    fun updatePrivacy(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                      @Field("privacy") privacy: String): Single<BaseResponse<Data>>

    // Both passwords are form fields of the body; the answer carries no data.
    @FormUrlEncoded
    @POST("profile/password")
    fun changePassword(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                       @Field("old_password") oldPassword: String, @Field("new_password") newPassword: String): Single<BaseResponse<Blank>>

    // Reads the whole list; updateNotificationSetting writes one named setting at a time.
    @GET("notification-settings")
    fun notificationSettings(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?): Single<BaseResponse<ArrayList<NotificationSetting>>>

    // enabled is an Int form field, sent as its decimal text.
    @FormUrlEncoded
    @POST("notification-settings")
    fun updateNotificationSetting(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                                  @Field("setting_name") settingName: String, @Field("enabled") enabled: Int): Single<BaseResponse<Blank>>

    // Returns every Level with its activity items.
    @GET("levels")
    fun getLevelData(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?): Single<BaseResponse<ArrayList<Level>>>

    // people

    @GET("users")
    fun searchUser(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                   @Query("query") query: String, @Query("page") page: Int): Single<BaseResponse<SearchUser>>

    // ProfileFragment.viewUserProfile calls this; Retrofit URL-encodes the user id into {id}.
    @GET("users/{id}")
    fun viewUserProfile(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                        @Path("id") userId: Int): Single<BaseResponse<ViewUser>>

    // The three list endpoints share one shape: the user id in the path, the search text as query
    // and a page starting at 1. ProfileFragment.fetchPage picks among them by list type and
    // appends each FriendData page.
    @GET("users/{id}/friends")
    fun searchFriends(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                      @Path("id") userId: Int, @Query("query") query: String, @Query("page") page: Int): Single<BaseResponse<FriendData>>

    // Same parameters as searchFriends; only the last path segment differs.
    @GET("users/{id}/followers")
    fun followers(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                  @Path("id") userId: Int, @Query("query") query: String, @Query("page") page: Int): Single<BaseResponse<FriendData>>

    @GET("users/{id}/following")
    fun following(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                  @Path("id") userId: Int, @Query("query") query: String, @Query("page") page: Int): Single<BaseResponse<FriendData>>

    // userId is a String here, while the other user paths take an Int; a null createdAt is left
    // out of the URL, but order_by is always sent.
    @GET("users/{id}/posts")
    fun timeline(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                 @Path("id") userId: String, @Query("created_at") createdAt: String?, @Query("order_by") orderBy: String): Single<BaseResponse<List<Post>>>

    // type is a string chosen by the caller and page a page number; the answer is a bare list with
    // no total.
    @GET("users/{id}/media")
    fun userMedia(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                  @Path("id") userId: Int, @Query("type") type: String, @Query("page") page: Int): Single<BaseResponse<ArrayList<Media>>>

    // follow and unFollow share one path, POST to follow and DELETE to undo, and neither sends a
    // body.
    @POST("users/{id}/follow")
    fun follow(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
               @Path("id") userId: Int): Single<BaseResponse<Blank>>

    @DELETE("users/{id}/follow")
    fun unFollow(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                 @Path("id") userId: Int): Single<BaseResponse<Blank>>

    // Only the path identifies the friend to remove.
    @DELETE("users/{id}/friend")
    fun unfriend(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                 @Path("id") userId: Int): Single<BaseResponse<Blank>>

    // sendRequest and cancelRequest share users/{id}/friend-request, POST to send and DELETE to
    // withdraw; accept and reject are POSTs to sub-paths with the same user id.
    @POST("users/{id}/friend-request")
    fun sendRequest(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                    @Path("id") userId: Int): Single<BaseResponse<Blank>>

    @DELETE("users/{id}/friend-request")
    fun cancelRequest(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                      @Path("id") userId: Int): Single<BaseResponse<Blank>>

    @POST("users/{id}/friend-request/accept")
    fun acceptRequest(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                      @Path("id") userId: Int): Single<BaseResponse<Blank>>

    @POST("users/{id}/friend-request/reject")
    fun rejectRequest(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                      @Path("id") userId: Int): Single<BaseResponse<Blank>>

    // Received invitations, page by page; FriendRequestData carries a total, unlike
    // followRequests, which answers with a bare list.
    @GET("friend-requests")
    fun friendRequests(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                       @Query("page") page: Int): Single<BaseResponse<FriendRequestData>>

    @GET("follow-requests")
    fun followRequests(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                       @Query("page") page: Int): Single<BaseResponse<ArrayList<FollowRequest>>>

    // Unlike the friend-request calls, these put the id under follow-requests/ rather than under
    // users/.
    @POST("follow-requests/{id}/accept")
    fun acceptFollowRequest(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                            @Path("id") id: Int): Single<BaseResponse<Blank>>

    @POST("follow-requests/{id}/reject")
    fun rejectFollowRequest(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                            @Path("id") id: Int): Single<BaseResponse<Blank>>

    // block and blockUser post to the same path: block with an empty body, and blockUser with
    // report_id and remarks form fields, report_id being an Int like Report.id from reportList.
    @POST("users/{id}/block")
    fun block(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
              @Path("id") userId: Int): Single<BaseResponse<Blank>>

    @FormUrlEncoded
    @POST("users/{id}/block")
    fun blockUser(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                  @Path("id") userId: Int, @Field("report_id") reportId: Int, @Field("remarks") remarks: String): Single<BaseResponse<Blank>>

    // unBlock and getUnblockUser build the same DELETE users/{id}/block request; only the
    // parameter name differs.
    @DELETE("users/{id}/block")
    fun unBlock(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                @Path("id") userId: Int): Single<BaseResponse<Blank>>

    @DELETE("users/{id}/block")
    fun getUnblockUser(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                       @Path("id") blockedUserId: Int): Single<BaseResponse<Blank>>

    // All blocked users come in one answer, with no page parameter.
    @GET("blocks")
    fun getBlockedUsers(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?): Single<BaseResponse<ArrayList<Block>>>

    // type is passed as given to pick a reason list; the answer is the whole list of Report,
    // unpaged.
    @GET("reports")
    fun reportList(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                   @Query("type") type: String): Single<BaseResponse<ArrayList<Report>>>

    // posts

    @GET("posts")
    fun posts(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
              @Query("created_at") createdAt: String?, @Query("order_by") orderBy: String, @Query("hash_tag") hashTag: String): Single<BaseResponse<List<Post>?>>

    // Each list field name ends in [], so Retrofit sends one pair per element and nothing for an
    // empty list. The four @FieldMap maps are merged into the same form body, and a null value in
    // any of them makes Retrofit throw.
    @FormUrlEncoded
    @POST("posts")
    fun createPost(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                   @Field("privacy") privacy: String, @Field("friends_except[]") friendsExcept: ArrayList<Int>,
                   @Field("specific_friends[]") specificFriends: ArrayList<Int>, @Field("message") message: String,
                   @FieldMap image: HashMap<String, String>, @FieldMap youtube: HashMap<String, String>,
                   @FieldMap video: HashMap<String, String>, @FieldMap gif: HashMap<String, String>,
                   @Field("local_id") localId: String): Single<BaseResponse<Post>>

    // Uses the same audience fields as createPost but no media maps; the path argument can follow
    // the fields because parameter order does not matter.
    @FormUrlEncoded
    @POST("posts/{id}/share")
    fun sharePost(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                  @Field("privacy") privacy: String, @Field("friends_except[]") friendsExcept: ArrayList<Int>,
                  @Field("specific_friends[]") specificFriends: ArrayList<Int>, @Field("message") message: String,
                  @Path("id") postId: String, @Field("local_id") localId: String): Single<BaseResponse<Post>>

    // A PUT with a form body; only the message text is sent.
    @FormUrlEncoded
    @PUT("posts/{id}")
    fun updatePost(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                   @Field("message") message: String, @Path("id") postId: String): Single<BaseResponse<Blank>>

    // Post ids are strings throughout this section, and Retrofit encodes them into the path.
    @GET("posts/{id}")
    fun viewPost(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                 @Path("id") postId: String): Single<BaseResponse<Post>>

    @DELETE("posts/{id}")
    fun deletePost(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                   @Path("id") postId: String): Single<BaseResponse<Blank>>

    // Both like calls answer with the updated Post: POST to like, DELETE to undo.
    @POST("posts/{id}/like")
    fun likePost(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                 @Path("id") postId: String): Single<BaseResponse<Post>>

    @DELETE("posts/{id}/like")
    fun dislikePost(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                    @Path("id") postId: String): Single<BaseResponse<Post>>

    // Likers come back as Friend rows, while getPostUsers answers with FriendRequest rows.
    @GET("posts/{id}/likes")
    fun postLikes(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                  @Path("id") postId: String): Single<BaseResponse<ArrayList<Friend>>>

    @GET("posts/{id}/users")
    fun getPostUsers(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                     @Path("id") postId: String): Single<BaseResponse<ArrayList<FriendRequest>>>

    // Reports a post with a reason id and a remark text; the answer is a PostReport.
    @FormUrlEncoded
    @POST("posts/{id}/report")
    fun reportPost(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                   @Path("id") postId: String, @Field("report_id") reportId: Int, @Field("remarks") remarks: String): Single<BaseResponse<PostReport>>

    // local_id, message, youtube_url and gif_url are always sent because they are non-null, and
    // the image and video maps are merged into the same form.
    @FormUrlEncoded
    @POST("posts/{id}/comments")
    fun submitComment(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                      @Path("id") postId: String, @Field("local_id") localId: String, @Field("message") message: String,
                      @FieldMap image: HashMap<String, String>, @FieldMap video: HashMap<String, String>,
                      @Field("youtube_url") youtubeUrl: String, @Field("gif_url") gifUrl: String): Single<BaseResponse<Comment>>

    // Comments are read by post_id from the top-level comments path and paged by created_at and
    // order_by; createdAt is non-null here, so it is always in the URL.
    @GET("comments")
    fun postComments(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                    @Query("created_at") createdAt: String, @Query("order_by") orderBy: String, @Query("post_id") postId: String): Single<BaseResponse<ArrayList<Comment>>>

    // The path addresses a comment by both post id and comment id, and the answer is a
    // LikeDislikeComment with the new like count.
    @POST("posts/{id}/comments/{commentId}/like")
    fun likeComment(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                    @Path("id") postId: String, @Path("commentId") commentId: String): Single<BaseResponse<LikeDislikeComment>>

    @DELETE("posts/{id}/comments/{commentId}/like")
    fun dislikeComment(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                       @Path("id") postId: String, @Path("commentId") commentId: String): Single<BaseResponse<LikeDislikeComment>>

    // Same form fields as submitComment, with the comment id added to the path.
    @FormUrlEncoded
    @POST("posts/{id}/comments/{commentId}/replies")
    fun submitCommentReply(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                           @Path("id") postId: String, @Path("commentId") commentId: String, @Field("local_id") localId: String,
                           @Field("message") message: String, @FieldMap image: HashMap<String, String>,
                           @FieldMap video: HashMap<String, String>, @Field("youtube_url") youtubeUrl: String,
                           @Field("gif_url") gifUrl: String): Single<BaseResponse<Comment>>

    // Read like comments, but filtered by both post_id and comment_id.
    @GET("replies")
    fun commentReplies(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                       @Query("created_at") createdAt: String, @Query("order_by") orderBy: String,
                       @Query("post_id") postId: String, @Query("comment_id") commentId: String): Single<BaseResponse<ArrayList<Comment>>>

    // chat

    @GET("chats")
    fun chatList(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?): Single<BaseResponse<ArrayList<Friend>>>

    // friendId is the other user's id; messages come back as Message, the model that is also the
    // Room row.
    @GET("chats/{friendId}/messages")
    fun getChatMessages(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                        @Path("friendId") friendId: Int, @Query("order_by") orderBy: String, @Query("created_at") createdAt: String): Single<BaseResponse<ArrayList<Message>>>

    // Text and media share one call: message and local_id are always sent, and each null media
    // field is left out of the form, so a text message sends only those two.
    @FormUrlEncoded
    @POST("chats/{friendId}/messages")
    fun sendMessage(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                    @Path("friendId") receiverId: Int, @Field("message") message: String, @Field("local_id") localId: String,
                    @Field("media_type") mediaType: String?, @Field("directory") directory: String?,
                    @Field("filename") filename: String?, @Field("extension") extension: String?,
                    @Field("mime_type") mimeType: String?, @Field("duration") duration: String?,
                    @Field("original_filename") originalFilename: String?, @Field("size") size: String?): Single<BaseResponse<Message>>

    // Marks one message read; the id is typed Long here, while Message.id is an Int.
    @POST("messages/{id}/read")
    fun readMessage(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                    @Path("id") messageId: Long): Single<BaseResponse<Blank>>

    // Marks the whole chat with one friend read, in a POST with an empty body.
    @POST("chats/{friendId}/read")
    fun readAllMessage(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                       @Path("friendId") friendId: Int): Single<BaseResponse<Blank>>

    // notifications

    @GET("notifications")
    fun notificationList(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                         @Query("created_at") createdAt: String?, @Query("order_by") orderBy: String): Single<BaseResponse<List<NotificationData>>>

    // Deletes one notification by its id, the value NotificationData keeps as its primary key.
    @DELETE("notifications/{id}")
    fun deleteNotification(@Header("device-id") deviceId: String?, @Header("device-type") deviceType: String?, @Header("locale") locale: String?,
                           @Path("id") id: Int): Single<BaseResponse<Blank>>

    // GIF search (AppClient.tenorClient)

    @GET("search")
    fun searchGif(@Query("q") q: String, @Query("key") key: String, @Query("limit") limit: Int, @Query("pos") pos: Int): Single<String>
}
