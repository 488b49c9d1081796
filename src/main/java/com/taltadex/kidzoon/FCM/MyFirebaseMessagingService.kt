/*
 * Turns Firebase Cloud Messaging data messages into system notifications, and keeps the server's
 * copy of the device's push token current. An incoming data map goes to sendPushNotification,
 * which parses its extraData JSON and switches on notify_type. Each case deserializes the payload
 * with Gson, builds an Intent for the screen to open and passes both to one of the
 * show…Notification methods. Those methods wrap the Intent in a PendingIntent, make sure channel_1
 * exists through createChannel, fetch bitmaps synchronously through getBitmapFromURL and post the
 * result with NotificationManager. Text is chosen by AppSession.locale, and a chat alert is
 * skipped when a stored preference matches its sender.
 */
package com.taltadex.kidzoon.FCM

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.activities.ChatDetailActivity
import com.taltadex.kidzoon.activities.FeedDetailActivity
import com.taltadex.kidzoon.activities.HomeActivity
import com.taltadex.kidzoon.activities.MyProfileActivity
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.models.NotificationData
import com.taltadex.kidzoon.models.Notifications
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.MyApplication

import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Firebase creates this service and calls onMessageReceived for each incoming message and
 * onNewToken when the registration token changes.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {
companion object {
    private const val KEY_TEXT_REPLY = "key_text_reply"
    private var TAG = "MyFirebaseMsgService"
    /**
     * Fixed id for image chat notifications, used both as the PendingIntent request code and as
     * the notification id, so each new image notification replaces the previous one whatever its
     * sender. The setter is private, so only this class can change it.
     */
    var ID_BIG_NOTIFICATION = 234
        private set
    var ID_SMALL_NOTIFICATION = 235
        private set
}

    /**
     * Messages that carry only a notification payload and no data map are not handled here. The
     * JSONObject copy of the map is built only for the log line.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.data.isNotEmpty()) {
            Log.e(TAG, "Data Payload: " + remoteMessage.data.toString())
            Log.e(TAG, JSONObject(remoteMessage.data).toString())

            sendPushNotification(remoteMessage.data)
        }
    }

    /**
     * Dispatches on the notify_type field of the extraData JSON string. A message without
     * extraData posts nothing, and a notify_type outside the listed cases matches no branch of the
     * when, so nothing is shown. JSONObject throws JSONException on text that is not a JSON
     * object, and getString throws it when notify_type is absent.
     */
    @SuppressLint("StringFormatInvalid")
    private fun sendPushNotification(data: Map<String, String>) {

        Log.e(TAG, data.toString())
        val extraData = data["extraData"]


        if (extraData != null) {
            val jsonObj = JSONObject(extraData)
            when (jsonObj.getString("notify_type")) {
                "sharePost" -> {
                    // Every non-chat branch has the same shape: Gson reads the whole extraData
                    // text again into NotificationData, the title stays empty, and the body is
                    // description when the locale is ar and enDescription otherwise.
                    val notificationData = Gson().fromJson<NotificationData>(
                        extraData, object : TypeToken<NotificationData>() {

                        }.type
                    )
                    val intent =
                        Intent(this@MyFirebaseMessagingService, FeedDetailActivity::class.java)
                    // value carries the post id that FeedDetailActivity receives. The likePost,
                    // commentPost, likePostComment and newPostPublished branches use the same
                    // extra key.
                    intent.putExtra("post_id", notificationData.value)
                    if (AppSession.locale == "ar") {
                        showOtherNotification("",
                            notificationData.description,
                            intent,
                            notificationData)
                    } else {
                        showOtherNotification("",
                            notificationData.enDescription,
                            intent,
                            notificationData)
                    }
                }
                "likePost" -> {
                    val notificationData = Gson().fromJson<NotificationData>(
                        extraData, object : TypeToken<NotificationData>() {

                        }.type
                    )
                    val intent =
                        Intent(this@MyFirebaseMessagingService, FeedDetailActivity::class.java)
                    intent.putExtra("post_id", notificationData.value)
                    if (AppSession.locale == "ar") {
                        showOtherNotification("",
                            notificationData.description,
                            intent,
                            notificationData)
                    } else {
                        showOtherNotification("",
                            notificationData.enDescription,
                            intent,
                            notificationData)
                    }

                }
                "commentPost" -> {

                    val notificationData = Gson().fromJson<NotificationData>(
                        extraData, object : TypeToken<NotificationData>() {

                        }.type
                    )
                    val intent =
                        Intent(this@MyFirebaseMessagingService, FeedDetailActivity::class.java)
                    intent.putExtra("post_id", notificationData.value)
                    if (AppSession.locale == "ar") {
                        showOtherNotification("",
                            notificationData.description,
                            intent,
                            notificationData)
                    } else {
                        showOtherNotification("",
                            notificationData.enDescription,
                            intent,
                            notificationData)
                    }

                }
                "likePostComment" -> {

                    val notificationData = Gson().fromJson<NotificationData>(
                        extraData, object : TypeToken<NotificationData>() {

                        }.type
                    )
                    val intent =
                        Intent(this@MyFirebaseMessagingService, FeedDetailActivity::class.java)
                    intent.putExtra("post_id", notificationData.value)
                    if (AppSession.locale == "ar") {
                        showOtherNotification("",
                            notificationData.description,
                            intent,
                            notificationData)
                    } else {
                        showOtherNotification("",
                            notificationData.enDescription,
                            intent,
                            notificationData)
                    }

                }
                "chat" -> {

                    // Chat payloads use a different model, Notifications, whose chatHistory holds
                    // the sender and message fields. Every access to it goes through ?., so a
                    // missing chatHistory gives nulls instead of an exception at this point.
                    val notification = Gson().fromJson<Notifications>(
                        extraData, object : TypeToken<Notifications>() {

                        }.type
                    )
                    // isActive is read only for the log below; the decision uses just
                    // chatScreenActiveUserId. Both values are integers taken from AppPreferences
                    // at delivery time.
                    val isActive = AppPreferences.getInstance(MyApplication.getAppContext())
                        .getIntFromPreference("chatScreenActive")
                    val activeUser = AppPreferences.getInstance(MyApplication.getAppContext())
                        .getIntFromPreference("chatScreenActiveUserId")
                    // Skip the notification while the chat with this sender is open
                    if (activeUser != notification.chatHistory?.senderId) {
                        Log.e("Chat_Notifiaction",
                            "ActiveScreen:" + isActive + "" + " \t ActiveUser:" + activeUser)
                        // Friend only gathers the sender's id and name for the two extras that
                        // ChatDetailActivity reads.
                        val friend = Friend()
                        friend.id = notification.chatHistory?.senderId
                        friend.name = notification.chatHistory?.senderName
                        val intent =
                            Intent(this@MyFirebaseMessagingService, ChatDetailActivity::class.java)
                        // The cast selects the Serializable overload of putExtra, which accepts a
                        // nullable value, so a null senderId still goes in as an extra.
                        intent.putExtra("friend_id", friend.id as Serializable?)
                        intent.putExtra("friend_name", friend.name)

                        // Three outcomes: a null mediaType gives a text notification per sender,
                        // the mediaType image gives a picture notification, and any other non-null
                        // mediaType posts nothing.
                        if (notification.chatHistory?. mediaType != null) {
                            if (notification.chatHistory?.mediaType == "image") {
	                            // The picture URL is MEDIA_IMAGE_URL with the filename appended
	                            // directly; no separator is added.
	                            val imageUrl = StringBuilder().append(Constants.MEDIA_IMAGE_URL)
                                    .append(notification.chatHistory?.filename).toString()
	                            // The bold tags become styled text through Html.fromHtml in the
	                            // show methods, but setTicker there receives this raw string with
	                            // its tags.
	                            val main_msg = "New Message from <B>" + notification.title + "</B>"
                                // An image sent without a caption shows an empty text.
                                showBigNotification(main_msg,
                                    notification.chatHistory?.message ?: "",
                                    imageUrl,
                                    intent,
                                    notification)
                            }
                        } else {
	                        val main_msg = "New Message from <B>" + notification.title + "</B>"
                            // message may be null here. It is passed unchanged to BigTextStyle and
                            // to the channel description.
                            showSmallChatNotification(main_msg,
                                notification.chatHistory?.message,
                                intent,
                                notification)
                        }
                    }
                }
                "userFollowings"->{
                    val notificationData = Gson().fromJson<NotificationData>(
                        extraData, object : TypeToken<NotificationData>() {

                        }.type
                    )
                    val intent =
                        Intent(this@MyFirebaseMessagingService, HomeActivity::class.java)
                    // HomeActivity reads flag; this branch sends 3, and the admin branch sends 1
                    // to the same screen.
                    intent.putExtra("flag",3)
                    if (AppSession.locale == "ar") {
                        showOtherNotification("",
                            notificationData.description,
                            intent,
                            notificationData)
                    } else {
                        showOtherNotification("",
                            notificationData.enDescription,
                            intent,
                            notificationData)
                    }
                }
                "newPostPublished"->{
                    val notificationData = Gson().fromJson<NotificationData>(
                        extraData, object : TypeToken<NotificationData>() {

                        }.type
                    )
                    val intent =
                        Intent(this@MyFirebaseMessagingService, FeedDetailActivity::class.java)
                    intent.putExtra("post_id", notificationData.value)
                    if (AppSession.locale == "ar") {
                        showOtherNotification("",
                            notificationData.description,
                            intent,
                            notificationData)
                    } else {
                        showOtherNotification("",
                            notificationData.enDescription,
                            intent,
                            notificationData)
                    }
                }
                "invitationReceived"->{
                    val notificationData = Gson().fromJson<NotificationData>(
                        extraData, object : TypeToken<NotificationData>() {

                        }.type
                    )
                    val intent =
                        Intent(this@MyFirebaseMessagingService, MyProfileActivity::class.java)
                    // MyProfileActivity receives the other user's from_id under the key id. The
                    // cast again picks the nullable Serializable overload, and invitationAccepted
                    // builds the same intent.
                    intent.putExtra("id", notificationData.from_id as Serializable?)
                    if (AppSession.locale == "ar") {
                        showOtherNotification("",
                            notificationData.description,
                            intent,
                            notificationData)
                    } else {
                        showOtherNotification("",
                            notificationData.enDescription,
                            intent,
                            notificationData)
                    }
                }
                "invitationAccepted"->{
                    val notificationData = Gson().fromJson<NotificationData>(
                        extraData, object : TypeToken<NotificationData>() {

                        }.type
                    )
                    val intent =
                        Intent(this@MyFirebaseMessagingService, MyProfileActivity::class.java)
                    intent.putExtra("id", notificationData.from_id as Serializable?)
                    if (AppSession.locale == "ar") {
                        showOtherNotification("",
                            notificationData.description,
                            intent,
                            notificationData)
                    } else {
                        showOtherNotification("",
                            notificationData.enDescription,
                            intent,
                            notificationData)
                    }
                }
                "admin"->{
                    val notificationData = Gson().fromJson<NotificationData>(
                        extraData, object : TypeToken<NotificationData>() {

                        }.type
                    )
                    val intent =
                        Intent(this@MyFirebaseMessagingService, HomeActivity::class.java)
                    intent.putExtra("flag",1)
                    if (AppSession.locale == "ar") {
                        showOtherNotification("",
                            notificationData.description,
                            intent,
                            notificationData)
                    } else {
                        showOtherNotification("",
                            notificationData.enDescription,
                            intent,
                            notificationData)
                    }
                }
            }
        }
    }

    /**
     * The token is uploaded only when stored user details exist; otherwise nothing is sent from
     * here.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: " + token)
        if (AppPreferences.getInstance(MyApplication.getAppContext())
                .getUserDetails() != null
        ) {
            sendRegistrationToServer(token)
        }
    }

    private fun sendRegistrationToServer(token: String) {

        val apiService = AppClient.client
        // Retrofit's enqueue runs the call asynchronously. Both callbacks are empty, so neither
        // success nor failure is acted on, and nothing is retried.
        apiService.updateToken(token,
            AppSession.deviceId,
            AppSession.deviceType,
            AppSession.locale)
            .enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {

                }

                override fun onFailure(call: Call<String>, t: Throwable) {

                }
            })
    }

    /**
     * Displays a notification with default sound and vibration that opens
     * the given intent when tapped
     */

    @SuppressLint("StringFormatInvalid")
    fun showSmallNotification(
        title: String?, message: String?,
        intent: Intent?, noti: Notifications,
    ) {
        // PendingIntents with the same request code and an Intent for the same activity are one
        // object, so with request code 0 FLAG_UPDATE_CURRENT replaces that object's extras with
        // this call's.
        val resultPendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val mBuilder = NotificationCompat.Builder(applicationContext)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createChannel(notificationManager, message)
        val notification: Notification

        // setDefaults(DEFAULT_ALL) asks for the default sound, vibration and lights. From Android
        // O the channel's own settings decide these instead.
        notification = mBuilder.setSmallIcon(R.drawable.new_logo)
            .setTicker(title)
            .setWhen(0)
            .setAutoCancel(true)
            .setColor(resources.getColor(R.color.colorWhite))
            .setContentIntent(resultPendingIntent)
            .setContentTitle(Html.fromHtml(title))
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setDefaults(Notification.DEFAULT_ALL)
            .setSmallIcon(R.drawable.new_logo)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.round_logo
                )
            )
            .setChannelId("channel_1")
            .build()

        // The sender id doubles as the notification id, so a newer notification for the same
        // sender replaces the one already shown. chatHistory.senderId must be non-null, since !!
        // throws otherwise.
        notificationManager.notify(noti.chatHistory?.senderId!!, notification)

    }

    fun showBigNotification(
        title: String, message: String,
        url: String, intent: Intent,
        noti: Notifications,
    ) {

        // Because the request code is fixed, FLAG_UPDATE_CURRENT swaps in this intent's extras, so
        // tapping the single image notification opens the chat of the latest sender.
        val resultPendingIntent = PendingIntent.getActivity(
            applicationContext,
            ID_BIG_NOTIFICATION,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )


        val bigPictureStyle = NotificationCompat.BigPictureStyle()
        bigPictureStyle.setBigContentTitle(Html.fromHtml(title))
        // Html.fromHtml(...).toString() drops the markup and leaves plain text for the summary,
        // while setContentText below gets the raw message.
        bigPictureStyle.setSummaryText(Html.fromHtml(message).toString())
        // getBitmapFromURL blocks until the download finishes. It runs twice per call, once for
        // this picture and once for the sender avatar, and a null result is passed on as it is.
        bigPictureStyle.bigPicture(getBitmapFromURL(url))


        // This builder uses round_logo as its small icon, whereas the other builders here use
        // new_logo.
        val notification = NotificationCompat.Builder(applicationContext)
            .setSmallIcon(R.drawable.round_logo)
            .setTicker(title)
            .setWhen(0)
            .setAutoCancel(true)
            .setContentIntent(resultPendingIntent)
            .setContentTitle(Html.fromHtml(title))
            .setStyle(bigPictureStyle)
            .setSmallIcon(R.drawable.round_logo)
            .setLargeIcon(getBitmapFromURL(Constants.USER_IMAGE_URL + noti.chatHistory?.senderImage))
            .setChannelId("channel_1")
            .setContentText(message).build()
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same channel as the other notifications, created here too in case this one comes first.
        createChannel(notificationManager, message)
        notificationManager.notify(ID_BIG_NOTIFICATION, notification)

    }

    /**
     * Creates channel_1, the one channel every notification here is posted on.
     */
    private fun createChannel(notificationManager: NotificationManager, message: String?) {
        // Notification channels exist only from Android O. On earlier versions this method does
        // nothing, and the builders ignore their channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val channelId = "channel_1" // The id of the channel.
            val importance =
                NotificationManager.IMPORTANCE_DEFAULT
            val mChannel =
                NotificationChannel(channelId, name, importance)
            // Calling createNotificationChannel again with an existing id updates only the name
            // and description. The description therefore ends up as the latest message, while
            // importance, lights and vibration keep their first values.
            mChannel.description = message
            mChannel.enableLights(true)
            mChannel.lightColor = Color.GREEN
            mChannel.setShowBadge(true)
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
            mChannel.enableVibration(true)
            // The platform reads this array as alternating off and on durations in milliseconds,
            // starting with the delay before the first vibration.
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * Returns null on any IOException, including a malformed URL, since MalformedURLException is a
     * subclass of it. BitmapFactory.decodeStream also gives null for data it cannot decode. The
     * download runs synchronously on the caller's thread.
     */
    private fun getBitmapFromURL(strURL: String): Bitmap? {
        try {
            val url = URL(strURL)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input: InputStream = connection.getInputStream()
            // use closes the input stream even when decoding throws.
            return input.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Per-sender variant: the request code is senderId, or 0 when that is null, so each sender
     * keeps its own PendingIntent. For example, senders 17 and 42 each open their own chat when
     * tapped.
     */
    @SuppressLint("StringFormatInvalid")
    fun showSmallChatNotification(
        title: String?, message: String?,
        intent: Intent?, noti: Notifications,
    ) {
        val resultPendingIntent = PendingIntent.getActivity(
            this,
            noti.chatHistory?.senderId ?: 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val mBuilder = NotificationCompat.Builder(applicationContext)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createChannel(notificationManager, message)
        val notification: Notification

        // BigTextStyle shows the full message when the notification is expanded; collapsed, it
        // shows no content text, because none is set.
        notification = mBuilder.setSmallIcon(R.drawable.new_logo)
            .setTicker(title)
            .setWhen(0)
            .setAutoCancel(true)
            .setColor(resources.getColor(R.color.colorWhite))
            .setContentIntent(resultPendingIntent)
            .setContentTitle(Html.fromHtml(title))
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setDefaults(Notification.DEFAULT_ALL)
            .setSmallIcon(R.drawable.new_logo)
            .setLargeIcon(getBitmapFromURL(Constants.USER_IMAGE_URL + noti.chatHistory?.senderImage))
            .setChannelId("channel_1")
            .build()

        // The id is the sender id, so a second message from sender 17 replaces the first rather
        // than stacking. !! requires a non-null senderId, just as in showSmallNotification.
        notificationManager.notify(noti.chatHistory?.senderId!!, notification)

    }

    /**
     * Used for every non-chat type. It shows a single line of content text and takes its large
     * icon from USER_IMAGE_URL followed by noti.image.
     */
    fun showOtherNotification(
        title: String?, message: String?,
        intent: Intent?, noti: NotificationData,
    ) {
        // The request code is the notification's id, so each notification keeps its own intent.
        val resultPendingIntent = PendingIntent.getActivity(
            this,
            noti.id ?: 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val mBuilder = NotificationCompat.Builder(applicationContext)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Passing the message here makes it the channel's description on Android O and later, as
        // explained in createChannel.
        createChannel(notificationManager, message)
        val notification: Notification

        notification = mBuilder.setSmallIcon(R.drawable.new_logo)
            .setTicker(title)
            .setWhen(0)
            .setAutoCancel(true)
            .setColor(resources.getColor(R.color.colorWhite))
            .setContentIntent(resultPendingIntent)
            .setContentTitle(Html.fromHtml(title))
            .setContentText(message)
            .setDefaults(Notification.DEFAULT_ALL)
            .setSmallIcon(R.drawable.new_logo)
            .setLargeIcon(getBitmapFromURL(Constants.USER_IMAGE_URL + noti.image))
            .setChannelId("channel_1")
            .build()

        // currentTimeMillis returns a Long, and toInt keeps its low 32 bits. Calls made in
        // different milliseconds therefore get different ids, so these notifications stack instead
        // of replacing each other; two posts in the same millisecond share an id.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)

    }



}
