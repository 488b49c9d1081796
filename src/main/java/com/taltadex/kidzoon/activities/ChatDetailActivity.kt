/*
 * Runs a one-to-one chat screen with a single friend. Messages come from the local Room database
 * through onGetAllMessages, which refills arrChat, the list the ChatAdapter draws. Server pages
 * fetched by getChatMessages are written to the database, not to the list. The orderBy and
 * createdAt fields act as a paging cursor that both the scroll listener and onGetAllMessages set
 * before calling getChatMessages. Text, image and audio sends add a local Message to arrChat at
 * once, then copy the server id and time onto that same object and store it. The activity also
 * handles block, unblock and unfriend, live new-message broadcasts, audio recording and media
 * downloads through DownloadManager.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaRecorder
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.siyamed.shapeimageview.RoundedImageView
import com.taltadex.eyenak.aws.AWSResponseListener
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.AWS.UploadAWSFile
import com.taltadex.kidzoon.Listeners.onItemClickListener
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.DbMethods.FriendsMethods
import com.taltadex.kidzoon.Room.DbMethods.MessageMethods
import com.taltadex.kidzoon.Room.Listeners.FriendListeners
import com.taltadex.kidzoon.Room.Listeners.MessageListeners
import com.taltadex.kidzoon.adapters.ChatAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.models.Message
import com.taltadex.kidzoon.models.User
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.GetTimeAgo
import com.taltadex.kidzoon.utils.MyApplication
import com.taltadex.kidzoon.utils.PermissionUtility
import com.taltadex.kidzoon.utils.PictureZoomer.ImageFullPopupWindow

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.UUID

import kotlinx.android.synthetic.main.activity_chat_detail.*

import net.bohush.geometricprogressview.GeometricProgressView

import org.json.JSONObject

/**
 * The activity is its own listener for several things: button clicks, database callbacks for
 * messages and friends, and ChatAdapter item clicks. That is why onGetAllMessages,
 * onGetUnreadCount and the media click handlers are overrides rather than local lambdas.
 */
class ChatDetailActivity : LocalizeActivity(), View.OnClickListener, MessageListeners, onItemClickListener,
    FriendListeners {
    /**
     * Every network and database call here receives this container. onDestroy disposes it, so
     * subscriptions still pending when the screen closes are cancelled together.
     */
    lateinit var disposable: CompositeDisposable
    lateinit var db: AppDatabase
    lateinit var chatAdapter: ChatAdapter
    private var currActivity: Activity = this@ChatDetailActivity
    /**
     * startRecording creates the recorder and stopRecording releases it and sets it back to null.
     * A non-null value therefore means a recording is in progress.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * startRecording sets this path. The send button in the recording dialog reads it after
     * stopping, to build the File it uploads.
     */
    private var audioFilePath: String? = null
    private lateinit var dialog: Dialog
    lateinit var dialogView: View
    /**
     * ChatAdapter gets this exact list instance, so adding to it or clearing it, followed by a
     * notify call, is how the screen changes. onGetAllMessages replaces its whole contents; the
     * send methods append to its end.
     */
    private var arrChat = ArrayList<Message>()
    lateinit var user: User
    /**
     * Both the block and the unblock confirmations are kept here. Each dialog method dismisses the
     * one that is showing before it builds a new one, so at most one is on screen.
     */
    private var blockDialog: Dialog? = null
    private var friend: Friend? = null
    /**
     * Paging direction for getChatMessages. onGetAllMessages sets "newest" for its first load,
     * while the top-of-list scroll and an empty database set "oldest".
     */
    private var orderBy = "oldest"
    /**
     * Paging anchor that goes with orderBy. It holds the createdAt of arrChat's last item for a
     * "newest" fetch, of its first item for an "oldest" fetch, and stays empty when the database
     * has nothing yet.
     */
    private var createdAt = ""
    /**
     * Stays true until the first non-null reply from getChatMessages. While it is true, every
     * onGetAllMessages call sends another request for newer messages.
     */
    private var isFirstTime = true
    /**
     * The broadcast receiver sets this flag. The next onGetAllMessages scrolls to the bottom once
     * and then clears it.
     */
    private var isNewMessage = false
    /**
     * Local ids of sent text and image messages still waiting for a server reply. The createLocal
     * methods add an id and each send's success callback removes it.
     */
    private var arrLocalId = ArrayList<String>()
    private var strMessage = ""
    private var local_id = ""


    /**
     * Both entry points put the Friend under the "friend" key, which getExtra checks first. The
     * second form returns the Intent so the caller can start it or wrap it.
     */
    companion object {
        fun open(currActivity: Activity, friend: Friend) {
            val intent = Intent(currActivity, ChatDetailActivity::class.java)
            intent.putExtra("friend", friend)
            currActivity.startActivity(intent)
        }

        fun newIntent(currActivity: Activity, friend: Friend): Intent {
            val intent = Intent(currActivity, ChatDetailActivity::class.java)
            intent.putExtra("friend", friend)
            return intent
        }
    }

    /**
     * The setup order matters. db and user must exist before getExtra, because getExtra queries
     * messages using user.data.id. getExtra must run before getUnreadCount, because friend?.id!!
     * throws while friend is still null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = ContextCompat.getColor(this@ChatDetailActivity, R.color.colorRed)
        setContentView(R.layout.activity_chat_detail)
        // Forces onPrepareOptionsMenu to run again, so the menu is inflated from the current block
        // state.
        invalidateOptionsMenu()

        setSupportActionBar(toolbar)
        if (supportActionBar != null)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The drawable comes from the application context, and the arrow only closes this
        // activity.
        toolbar.navigationIcon = ContextCompat.getDrawable(MyApplication.appContext, R.drawable.ic_back_white)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        disposable = CompositeDisposable()
        // Both non-null assertions throw if the database cannot be opened or no user details are
        // stored, so the screen requires a logged-in user.
        db = AppDatabase.getAppDataBase(MyApplication.appContext)!!
        user = AppPreferences.getInstance(MyApplication.appContext).userDetails!!
        getExtra()
        // The count returns through onGetUnreadCount. A positive count there marks all messages
        // from this friend as read on the server.
        FriendsMethods.getUnreadCount(disposable, db, friend?.id!!, this)
        setListener()
        initRecycler()
        initializer()
    }

    /**
     * The blocked and unblocked menus have different item ids. Both unfriend ids lead to the same
     * call, report_ opens the block confirmation, and any other id falls through to the base
     * class, which handles navigation up.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.itemId

        if (id == R.id.unfriend_) {
            unFriendUser()
            return true
        }
        if (id == R.id.unfriend) {
            unFriendUser()
            return true
        }
        if (id == R.id.unblock) {
            unBlockUser()
            return true
        }
        if (id == R.id.report_) {
            dialogBlock()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The title replaces "[x]" in the string resource with the friend's name. For example, a name
     * of Sam gives a title with Sam in that spot, and a null name inserts the text "null". Because
     * the dialog cannot be cancelled, the user must choose Cancel or Block.
     */
    private fun dialogBlock() {
        if (blockDialog != null) {
            if (blockDialog!!.isShowing)
                blockDialog!!.dismiss()
        }

        val builder = AlertDialog.Builder(currActivity)
        builder.setTitle(currActivity.getString(R.string.block_user).replace("[x]", friend?.name.toString()))
        builder.setCancelable(false)
        builder.setMessage(currActivity.getString(R.string.blocked_contacts_will_no_longer_be_able_to_send_you_message))
        builder.setNegativeButton(currActivity.getString(R.string.cancel)) { dialog, which ->
            dialog.dismiss()
        }
        builder.setPositiveButton(currActivity.getString(R.string.block)) { dialog, which ->
            blockUser()
        }
        blockDialog = builder.show()
    }

    /**
     * The intent carries the chat partner in one of two forms: a whole serialized Friend under
     * "friend", or a bare "friend_id" and "friend_name". In the second form the id falls back to 0
     * when absent, the name must be present or the assertion throws, and lastStatus stays unset,
     * so the status line is hidden.
     */
    private fun getExtra() {
        if (intent.hasExtra("friend")) {
            friend =
                intent.getSerializableExtra("friend") as Friend
        } else {
            val id = intent.getIntExtra("friend_id", 0)
            val name = intent.getStringExtra("friend_name")!!
            friend = Friend()
            friend?.id = id
            friend?.name = name
        }


        tvTitle.text = friend?.name
        // For "Offline", lastConnectedAt must be non-null. It is turned into a timestamp and shown
        // as relative time. "Online" shows a fixed string, and any other value hides the status
        // view.
        when (friend?.lastStatus) {
            "Offline" -> {
                tvStatuss.text = GetTimeAgo.getTimeAgo(
                    AppUtils.convertDatetimeToTimeStamp(
                        friend?.lastConnectedAt!!
                    ), currActivity
                )
            }
            "Online" -> {
                tvStatuss.text = getString(R.string.online)
            }
            else -> {
                tvStatuss.visibility = View.GONE
            }
        }

        // Fetch all previous messages from database then call chat message
        MessageMethods.getAllMessages(disposable, db, friend?.id!!, user.data.id, this)
    }

    /**
     * Local cleanup happens only after a non-null reply. It deletes all stored messages between
     * the two users, then the friend row, and then closes the screen. A null reply leaves both the
     * database and the screen as they were.
     */
    private fun unFriendUser() {
        val call: Single<BaseResponse<Blank>> = AppClient.client.unfriend(
            AppSession.getDeviceId(), AppSession.getDeviceType(), AppSession.getLocale(), friend?.id!!
        )
        ClientResponse<BaseResponse<Blank>>().getRxResponse(disposable, call, currActivity,
            null, true, object : APIResponse<BaseResponse<Blank>> {
                override fun onResponse(response: BaseResponse<Blank>?) {
                    if (response != null) {
                        MessageMethods.deleteAllMessageById(db, friend?.id!!, user.data.id)
                        FriendsMethods.deleteFriend(db, friend?.id!!)
                        finish()
                    }
                }

            })
    }

    /**
     * Sends the block request for this friend. Whether a block is in force is read from
     * friend.iBlocked, which the options menu and all three send buttons check.
     */
    private fun blockUser() {
        val call: Single<BaseResponse<Blank>> = AppClient.client.block(
            AppSession.getDeviceId(), AppSession.getDeviceType(), AppSession.getLocale(), friend?.id!!
        )
        ClientResponse<BaseResponse<Blank>>().getRxResponse(disposable, call, currActivity,
            null, true, object : APIResponse<BaseResponse<Blank>> {
                // The local flag and the database follow the server only on success, and the
                // options menu is rebuilt for the new state.
                override fun onResponse(response: BaseResponse<Blank>?) {
                    if (response != null) {
                        friend?.iBlocked = 1
                        FriendsMethods.updateBlockStatus(db, friend?.iBlocked!!, friend?.id!!)
                        invalidateOptionsMenu()
                    }
                }

            })
    }

    /**
     * Mirrors blockUser, setting iBlocked to 0 and storing it. On success the options menu
     * switches back to the normal chat menu and the send buttons work again.
     */
    private fun unBlockUser() {
        val call: Single<BaseResponse<Blank>> = AppClient.client.unBlock(
            AppSession.getDeviceId(), AppSession.getDeviceType(), AppSession.getLocale(), friend?.id!!
        )
        ClientResponse<BaseResponse<Blank>>().getRxResponse(disposable, call, currActivity,
            null, true, object : APIResponse<BaseResponse<Blank>> {
                override fun onResponse(response: BaseResponse<Blank>?) {
                    if (response != null) {
                        friend?.iBlocked = 0
                        FriendsMethods.updateBlockStatus(db, friend?.iBlocked!!, friend?.id!!)
                        invalidateOptionsMenu()
                    }
                }

            })
    }

    private fun initializer() {

    }

    /**
     * Sets up the message list, keeps the last message visible when the layout shrinks, and asks
     * for older messages when the user drags at the top.
     */
    private fun initRecycler() {
        val linearLayoutManager = LinearLayoutManager(currActivity)
        rvChat.layoutManager = linearLayoutManager
        chatAdapter = ChatAdapter(
            currActivity,
            arrChat, this
        )
        rvChat.adapter = chatAdapter

        // When the list gets shorter, for example when the keyboard opens, it scrolls to the
        // last message so that message stays visible.
        rvChat.addOnLayoutChangeListener { view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            if (bottom < oldBottom) {
                // The size check matters because smoothScrollToPosition(-1) on an empty list would
                // be an invalid target.
                if (arrChat.size > 0)
                    rvChat.smoothScrollToPosition(arrChat.size - 1)
            }
        }
        // Paging toward older messages starts only when a drag begins, not on each scroll frame.
        // If the first visible row is 0, the request asks for messages before
        // arrChat[0].createdAt. Each new drag that starts at the top sends another request.
        rvChat.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Get first visible item position
                    val itemPosition = linearLayoutManager.findFirstVisibleItemPosition()
                    Log.e("itemPosition", itemPosition.toString())
                    if (itemPosition != RecyclerView.NO_POSITION) {
                        if (itemPosition == 0) {
                            // Get older messages
                            val message = arrChat.get(0)
                            createdAt = message.createdAt!!
                            orderBy = "oldest"
                            getChatMessages()
                        }

                    }
                }
            }

            // Only logs the scroll direction: a positive dy is logged as DOWN, and zero or
            // negative as UP.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 0) {
                    Log.d("SCROLL", "DOWN")
                } else {
                    Log.d("SCROLL", "UP")
                }
            }
        });
    }

    private fun setListener() {
        btn_send_message.setOnClickListener(this)
        ivImage.setOnClickListener(this)
        ivMic.setOnClickListener(this)
    }


    /**
     * While friend.iBlocked is 1, every one of the three buttons opens the unblock dialog instead
     * of sending, recording or opening the camera.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btn_send_message -> {
                if (friend?.iBlocked == 1) {
                    dialogUnBlock()
                } else {
                    // The text is trimmed, so a message of only spaces is dropped. The input is
                    // cleared before the network call, so a failed send does not put the text
                    // back.
                    strMessage = etMessage.text.toString().trim()
                    if (strMessage.isNotEmpty()) {
                        // send new message
                        etMessage.setText("")
                        sendNewMessage(strMessage)
                    }
                }
            }

            R.id.ivMic -> {
                if (friend?.iBlocked == 1) {
                    dialogUnBlock()
                } else {
                    // Request code 102 ties this call to onRequestPermissionsResult. When the
                    // check returns true, the recording dialog opens at once. Otherwise that
                    // callback opens it, once all three results are granted.
                    if (PermissionUtility.checkAudioPermission(
                            currActivity,
                            102, null
                        )
                    ) {
                        openRecordingAlert()
                    }
                }
            }

            // 1001 is the request code that onActivityResult matches to get the chosen image back.
            // The path string is handed to the camera screen, and sendImageMessage later uses the
            // same directory name without the trailing slash.
            R.id.ivImage -> {
                if (friend?.iBlocked == 1) {
                    dialogUnBlock()
                } else
                    CameraActivity.open(
                        currActivity,
                        1, "uploads/media/image/", 1001
                    )

            }
        }
    }

    /**
     * Clears the menu and inflates one of two menu files every time it is prepared. Because
     * blockUser and unBlockUser call invalidateOptionsMenu after changing iBlocked, the visible
     * items follow the block state.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        menu?.clear()
        if (friend?.iBlocked == 1) {
            inflater.inflate(R.menu.chat_unblock_pop_up, menu)
        } else {
            inflater.inflate(R.menu.chat_popup_menu, menu)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Sends the current orderBy and createdAt cursor. A successful page is written only to the
     * database, so it reaches the list through the next onGetAllMessages and not directly. No
     * progress is shown, because the flag here is false.
     */
    private fun getChatMessages() {
        val call: Single<BaseResponse<ArrayList<Message>>> = AppClient.client.getChatMessages(
            AppSession.getDeviceId(),
            AppSession.getDeviceType(),
            AppSession.getLocale(),
            friend?.id!!,
            orderBy,
            createdAt
        )
        ClientResponse<BaseResponse<ArrayList<Message>>>().getRxResponse(
            disposable, call, currActivity,
            null, false, object : APIResponse<BaseResponse<ArrayList<Message>>> {
                override fun onResponse(response: BaseResponse<ArrayList<Message>>?) {
                    if (response != null) {
                        // Clearing this flag stops onGetAllMessages from sending another "newest"
                        // request each time the database reloads.
                        isFirstTime = false
                        MessageMethods.insertMessageList(db, response.data)
                    }

                }

            })
    }

    /**
     * The parent teardown runs first, and then all pending network and database subscriptions
     * started on this screen are cancelled.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    override fun onGetAllFriends(friendList: MutableList<Friend>?) {

    }

    /**
     * Replaces the list with the database contents and redraws everything. A null list means there
     * is nothing stored, so it asks the server for the oldest messages with an empty anchor. A
     * non-null list on the first load anchors a "newest" fetch at the last stored message's
     * createdAt and jumps to the bottom.
     */
    override fun onGetAllMessages(messageList: MutableList<Message>?) {
        if (messageList != null) {
            arrChat.clear()
            arrChat.addAll(messageList)
            chatAdapter.notifyDataSetChanged()

            if (isFirstTime) {
                // call chat api to get new chats
                val message = arrChat.get(arrChat.size - 1)
                orderBy = "newest"
                createdAt = message.createdAt!!
                getChatMessages()
                rvChat.scrollToPosition(arrChat.size - 1)
            }

            // Set by the receiver when a broadcast arrives, so the reload that follows lands on
            // the newest row; the flag is then reset.
            if (isNewMessage) {
                rvChat.scrollToPosition(arrChat.size - 1)
                isNewMessage = false
            }
        } else {
            orderBy = "oldest"
            createdAt = ""
            getChatMessages()
        }
    }

    /**
     * Shows the message at once and sends it in the background. The Message object added to
     * arrChat is the same one the success callback updates with the server id and createdAt before
     * storing it. For a plain text message, the eight media arguments are null.
     */
    private fun sendNewMessage(strMessage: String) {
        val localId: String = UUID.randomUUID().toString()
        val call: Single<BaseResponse<Message>> = AppClient.client.sendMessage(
            AppSession.getDeviceId(),
            AppSession.getDeviceType(),
            AppSession.getLocale(),
            friend?.id!!,
            strMessage,
            localId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
        )

        val message = createLocalMessage(strMessage, localId)

        arrChat.add(message)
        chatAdapter.notifyDataSetChanged()
        rvChat.smoothScrollToPosition(arrChat.size - 1)

        ClientResponse<BaseResponse<Message>>().getRxResponse(disposable, call, currActivity,
            null, false, object : APIResponse<BaseResponse<Message>> {
                override fun onResponse(response: BaseResponse<Message>?) {
                    // A null reply leaves the local copy in arrChat with no server id, and its
                    // local id stays in arrLocalId. Nothing is stored in the database in that
                    // case.
                    if (response != null) {
                        // Remove localID
                        arrLocalId.remove(localId)

                        message.id = response.data.id
                        message.createdAt = response.data.createdAt
                        MessageMethods.insertMessage(db, message)
                    }

                }

            })
    }

    /**
     * Builds the optimistic text message and records its local id as pending. createdAt is this
     * device's current time in the server's format until the reply replaces it.
     */
    private fun createLocalMessage(strMessage: String, local_id: String): Message {
        arrLocalId.add(local_id)

        val message = Message()
        message.createdAt = AppUtils.getCurrentTimeInMongoFormat()
        message.localId = local_id
        message.receiverId = friend?.id!!
        message.senderId = user.data.id
        message.message = strMessage

        return message
    }

    /**
     * Unlike the block dialog, this one is not marked non-cancellable, so tapping outside or
     * pressing back closes it without unblocking.
     */
    private fun dialogUnBlock() {
        if (blockDialog != null) {
            if (blockDialog!!.isShowing)
                blockDialog!!.dismiss()
        }

        val builder = AlertDialog.Builder(currActivity)
        builder.setMessage(currActivity.getString(R.string.unblock_user).replace("[x]", friend?.name.toString()))
        builder.setNegativeButton(currActivity.getString(R.string.cancel)) { dialog, which ->
            dialog.dismiss()
        }
        builder.setPositiveButton(currActivity.getString(R.string.unblock)) { dialog, which ->
            unBlockUser()
        }
        blockDialog = builder.show()
    }

    /**
     * Tells the server that one incoming message has been read. The reply is ignored and no local
     * count is changed.
     */
    private fun callReadMessage(messageId: Long) {
        val call: Single<BaseResponse<Blank>> = AppClient.client.readMessage(
            AppSession.getDeviceId(), AppSession.getDeviceType(), AppSession.getLocale(), messageId
        )
        ClientResponse<BaseResponse<Blank>>().getRxResponse(
            disposable, call, currActivity,
            null, false, object : APIResponse<BaseResponse<Blank>> {
                override fun onResponse(response: BaseResponse<Blank>?) {

                }

            })
    }

    /**
     * The receiver is active only between onResume and onPause. The two preference values mark
     * this chat as open and record which friend it shows, and onStop resets both to 0.
     */
    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(MyApplication.appContext)
            .registerReceiver(receiver, IntentFilter("new_message"))

        AppPreferences.getInstance(MyApplication.appContext).saveInPreference("chatScreenActive", 1)
        AppPreferences.getInstance(MyApplication.appContext)
            .saveInPreference("chatScreenActiveUserId", friend?.id!!)
    }

    override fun onPause() {
        super.onPause()
        // Stopping the adapter's player here means audio does not keep playing once the screen is
        // no longer in front.
        chatAdapter.stopPlayer()
        LocalBroadcastManager.getInstance(MyApplication.appContext).unregisterReceiver(receiver)
    }

    /**
     * Expects each "new_message" broadcast to carry a JSON string under "data" with numeric "id"
     * and "sender_id" fields. A missing extra, bad JSON or a missing key throws, and the outer
     * catch only prints the stack trace. isNewMessage is set before the sender check, so it is set
     * for broadcasts from any sender.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val action = intent.action
                when (action) {
                    "new_message" -> {
                        val data: String = intent.getStringExtra("data")!!
                        val jsonObject = JSONObject(data)

                        // Scroll to the new message once the list reloads
                        isNewMessage = true

                        val messageId: Long = jsonObject.getLong("id")

                        val senderId = jsonObject.getInt("sender_id")
                        // Echoes of this user's own messages, and messages of other chats, are
                        // skipped. Only this friend's vibrate, are marked read and play the sound.
                        if (senderId == friend?.id) {
                            setVibration()
                            callReadMessage(messageId)
                            try {
                                // The sound is the raw resource named notification, addressed
                                // through an android.resource URI built from this package name. If
                                // playback fails, the inner catch prints the error without undoing
                                // the vibration or the read call.
                                val notification =
                                    Uri.parse("android.resource://" + packageName + "/raw/notification")
                                val r =
                                    RingtoneManager.getRingtone(applicationContext, notification)
                                r.play()
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Writes the same two preference values as onResume, so they are set even before the activity
     * reaches the resumed state.
     */
    override fun onStart() {
        super.onStart()
        AppPreferences.getInstance(MyApplication.appContext).saveInPreference("chatScreenActive", 1)
        AppPreferences.getInstance(MyApplication.appContext)
            .saveInPreference("chatScreenActiveUserId", friend?.id!!)
    }

    /**
     * The parent is called first. Only request code 102 is handled; other codes are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // 102 is the request code the mic button passes. Recording opens only if at least
            // three results arrived and none is PackageManager.PERMISSION_DENIED.
            102 -> {
                // An interrupted request delivers empty results
                if (grantResults.size >= 3 &&
                    grantResults[0] != PackageManager.PERMISSION_DENIED && grantResults[1] != PackageManager.PERMISSION_DENIED &&
                    grantResults[2] != PackageManager.PERMISSION_DENIED
                ) {
                    openRecordingAlert()
                }
            }
        }
    }

    /**
     * Builds a full-width dialog pinned to the bottom with a transparent background, and plays the
     * wave GIF while recording. Recording starts before the dialog is shown. Pressing send stops
     * recording, uploads the file and closes the dialog.
     */
    private fun openRecordingAlert() {
        dialog = Dialog(this, R.style.DialogAnimationStyle)
        dialogView = currActivity.layoutInflater.inflate(R.layout.dialog_recording_audio, null)
        dialog.setContentView(dialogView)

        // Start recording audio; backing out of the dialog stops it again
        startRecording(dialogView)
        dialog.setOnCancelListener { stopRecording(dialogView) }

        dialogView.findViewById<TextView>(R.id.tvSend).setOnClickListener {
            stopRecording(dialogView)
            // local_id is given a new UUID for each recorded send.
            local_id = UUID.randomUUID().toString()
            val file: File = File(audioFilePath!!)
            uploadFileToAws(currActivity, file)
            dialog.dismiss()
        }
        Glide.with(MyApplication.appContext)
            .asGif().load(R.drawable.wave).into(dialogView.findViewById<ImageView>(R.id.ivWave))
        val window = dialog.window
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window?.setGravity(Gravity.BOTTOM)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * The file goes under the app's external files Downloads/Media/Audio folder. Its name joins
     * the user id and the current milliseconds. For example, user 42 at millisecond 1234 gives
     * Kz_42_1234.mp3. The setters follow the order MediaRecorder requires: source, output format,
     * output file, encoder, then prepare before start.
     */
    private fun startRecording(dialogView: View) {
        //we use the MediaRecorder class to record
        val path: File? = MyApplication.appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/Media/Audio")
        audioFilePath = File(
            path,
            "Kz_" + user.data.id + "_" + System.currentTimeMillis() + ".mp3"
        ).path


        mediaRecorder = MediaRecorder()
        mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        mediaRecorder!!.setOutputFile(audioFilePath)
        mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        try {
            mediaRecorder!!.prepare()
        } catch (e: IOException) {
            Log.e("AUDIO_FILE", "prepare() failed")
        }
        mediaRecorder!!.start()

        // Setting the base to the current elapsed time makes the chronometer start counting from
        // 00:00.
        val chronoMeter = dialogView.findViewById<Chronometer>(R.id.chronometer)
        chronoMeter.base = SystemClock.elapsedRealtime()
        dialogView.findViewById<Chronometer>(R.id.chronometer).start()
    }

    private fun stopRecording(dialogView: View) {
        //stopping recorder
        try {
            // stop() throws when called right after start with no audio captured. The exception is
            // logged, the recorder is released anyway, and the reference is cleared so the next
            // recording builds a new recorder.
            mediaRecorder!!.stop()
            mediaRecorder!!.release()
        } catch (ex: Exception) {
            ex.printStackTrace()
            mediaRecorder?.release()
        }
        mediaRecorder = null

        // The chronometer is stopped and its base reset, so the next dialog starts from zero.
        dialogView.findViewById<Chronometer>(R.id.chronometer).stop()
        val chronoMeter = dialogView.findViewById<Chronometer>(R.id.chronometer)
        chronoMeter.base = SystemClock.elapsedRealtime()
    }

    /**
     * Shows a progress dialog that cannot be cancelled while the file uploads to
     * "uploads/media/audio/". On a non-null result, the listener treats the value as the stored
     * file name. It adds the message to the list, dismisses the progress dialog, and then sends
     * the message record to the server.
     */
    private fun uploadFileToAws(currActivity: Activity, file: File) {
        val progressBar = ProgressDialog(this@ChatDetailActivity)
        progressBar.setMessage("preparing")
        progressBar.setCancelable(false)
        progressBar.show()
        UploadAWSFile.uploadFile(
            currActivity,
            file,
            file.name,
            "uploads/media/audio/",
            object : AWSResponseListener {
                override fun onResponse(data: Any?) {
                    if (data != null) {
                        val cdnFileName = data as String
                        Log.e("CD_FILE_NAME", cdnFileName)
                        val localID = UUID.randomUUID().toString()

                        val message = appendFileMessage(file, cdnFileName, localID)
                        progressBar!!.dismiss()

                        sendAudioMessage(message)
                    }
                }
            })
    }

    /**
     * Builds the audio message from the recorded file and the uploaded name, appends it to arrChat
     * and scrolls to it. It returns the same object so sendAudioMessage can fill in the server id
     * later. Duration, size and MIME type are all read from the local file.
     */
    private fun appendFileMessage(file: File, cdnFileName: String, localID: String): Message {
        val message = Message()
        message.mediaType = AppUtils.getMimeType(file)

        message.localId = localID
        message.senderId = user.data.id!!
        message.receiverId = friend?.id!!
        // This assignment replaces the MIME-based value set a few lines above, so the stored
        // mediaType is always "audio".
        message.mediaType = "audio"
        message.duration = AppUtils.getMediaRuntime(file.path)
        message.extension = ".mp3"
        message.directory = "uploads/media/audio"
        message.originalFilename = file.name
        message.filename = cdnFileName
        message.size = AppUtils.getFileSize(currActivity, file).toString()
        message.mimeType = AppUtils.getMimeType(file)
        message.createdAt = AppUtils.getCurrentTimeInMongoFormat()

        arrChat.add(message)
        chatAdapter.notifyDataSetChanged()
        rvChat.smoothScrollToPosition(arrChat.size - 1)
        return message
    }

    /**
     * Only a successful result for request 1001, the camera request, is handled. The camera screen
     * returns the File under "file" and the stored name under "serverFileName". No upload happens
     * here; the name is passed on as the message filename.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val file = data.getSerializableExtra("file") as File
                val serverFileName: String = data.getStringExtra("serverFileName")!!
                sendImageMessage(file, serverFileName)
            }
        }
    }

    /**
     * Follows the same optimistic pattern as sendNewMessage, but with the image metadata sent to
     * the server. Duration is null for images. Only the new row is announced to the adapter,
     * through notifyItemInserted.
     */
    private fun sendImageMessage(file: File, serverFileName: String) {
        val localId: String = UUID.randomUUID().toString()
        val call: Single<BaseResponse<Message>> = AppClient.client.sendMessage(
            AppSession.getDeviceId(),
            AppSession.getDeviceType(),
            AppSession.getLocale(),
            friend?.id!!,
            "",
            localId,
            "image",
            "uploads/media/image",
            serverFileName,
            AppUtils.getFileExtension(file),
            AppUtils.getMimeType(file),
            null,
            file.name,
            AppUtils.getFileSize(currActivity, file).toString()
        )

        val message = createLocalMessageForImage(localId, file, serverFileName)

        arrChat.add(message)
        chatAdapter.notifyItemInserted(arrChat.size - 1)
        rvChat.smoothScrollToPosition(arrChat.size - 1)

        ClientResponse<BaseResponse<Message>>().getRxResponse(disposable, call, currActivity,
            null, false, object : APIResponse<BaseResponse<Message>> {
                override fun onResponse(response: BaseResponse<Message>?) {
                    if (response != null) {
                        // Remove localID
                        arrLocalId.remove(localId)

                        message.id = response.data.id
                        message.createdAt = response.data.createdAt
                        MessageMethods.insertMessage(db, message)
                    }

                }

            })
    }

    /**
     * The message is already in arrChat from appendFileMessage, so this only sends its fields to
     * the server. On a reply it copies the id and createdAt back and stores the row. localId and
     * mediaType must be non-null or the assertions throw.
     */
    private fun sendAudioMessage(message: Message) {
        val call: Single<BaseResponse<Message>> = AppClient.client.sendMessage(
            AppSession.getDeviceId(),
            AppSession.getDeviceType(),
            AppSession.getLocale(),
            friend?.id!!,
            "",
            message.localId!!,
            message.mediaType!!,
            message.directory,
            message.filename,
            message.extension,
            message.mimeType,
            message.duration,
            message.originalFilename,
            message.size
        )

        ClientResponse<BaseResponse<Message>>().getRxResponse(disposable, call, currActivity,
            null, false, object : APIResponse<BaseResponse<Message>> {
                override fun onResponse(response: BaseResponse<Message>?) {
                    if (response != null) {
                        message.id = response.data.id
                        message.createdAt = response.data.createdAt
                        MessageMethods.insertMessage(db, message)
                    }

                }

            })
    }

    /**
     * Fills an image message with the same directory, name and size values that sendImageMessage
     * sends to the server. It records the local id as pending, just like createLocalMessage does.
     */
    private fun createLocalMessageForImage(local_id: String, file: File, serverFileName: String): Message {
        arrLocalId.add(local_id)

        val message = Message()

        message.createdAt = AppUtils.getCurrentTimeInMongoFormat()
        message.localId = local_id
        message.receiverId = friend?.id!!
        message.senderId = user.data.id
        message.originalFilename = file.name
        message.mediaType = "image"
        message.directory = "uploads/media/image"
        message.extension = AppUtils.getFileExtension(file)
        message.filename = serverFileName
        message.mimeType = AppUtils.getMimeType(file)
        message.size = AppUtils.getFileSize(currActivity, file).toString()

        return message
    }

    /**
     * Clears both values that onStart and onResume set, so stored state no longer marks this chat
     * as open.
     */
    override fun onStop() {
        super.onStop()
        AppPreferences.getInstance(MyApplication.appContext).saveInPreference("chatScreenActive", 0)
        AppPreferences.getInstance(MyApplication.appContext)
            .saveInPreference("chatScreenActiveUserId", 0)
    }

    /**
     * Opens the full-size viewer only when the file named by originalFilename is already
     * downloaded. The anchor view is the sender image or the receiver image, depending on whether
     * the current user sent the message. A tap before the download completes does nothing.
     */
    override fun onImageClickListener(message: Message, holder: ChatAdapter.MyViewHolder, position: Int) {
        if (AppUtils.isFileDownloaded(MyApplication.appContext, message.originalFilename!!)) {
            val file = AppUtils.getDownloadedFile(MyApplication.appContext, message.originalFilename)
            if (message.senderId == user.data.id) {
                ImageFullPopupWindow(holder.itemView.findViewById<RoundedImageView>(R.id.ivSenderImage), file)
            } else {
                ImageFullPopupWindow(holder.itemView.findViewById<RoundedImageView>(R.id.ivReceiverImage), file)
            }
        }
    }

    override fun onAudioPlayClickListener(message: Message, holder: ChatAdapter.MyViewHolder, position: Int) {
    }

    override fun onImageDownloadClickListener(message: Message, holder: ChatAdapter.MyViewHolder, position: Int) {
        this.downloadImageFile(currActivity, holder, message, position)
    }

    override fun onAudioDownloadClickListener(message: Message, holder: ChatAdapter.MyViewHolder, position: Int) {
        downloadAudioFile(currActivity, holder, message, position)
    }

    /**
     * Compares canonical paths, so ".." parts and links are resolved before the check. A trailing
     * separator is added to the base first. For example, with base /x/Download, the target
     * /x/Download2/a.png does not match, while /x/Download/a.png does. If resolving a path throws
     * an IOException, the method returns false.
     */
    private fun isInsideFolder(base: File?, target: File): Boolean {
        return try {
            val basePath = (base ?: File("")).canonicalPath + File.separator
            target.canonicalPath.startsWith(basePath)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * The download target is the app's Downloads folder plus originalFilename, and a name that
     * resolves outside that folder stops the method. DownloadManager saves the file to that same
     * place, so a later call finds it through target.exists(). The holder tag is compared with
     * position so that only a holder still showing this row has its icons switched.
     */
    private fun downloadImageFile(context: Activity, holder: ChatAdapter.MyViewHolder, message: Message, position: Int) {
        //Create a file, first parameter is the location, second is the file name
        val baseDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val target = File(
            baseDir,
            message.originalFilename!!
        )

        Log.e("FILE PATH", "File Path:$target")

        if (!isInsideFolder(baseDir, target)) {
            return
        }

        // If the file already exists, only resolve its content uri
        if (target.exists()) {
            FileProvider.getUriForFile(
                context,
                "com.taltadex.kidzoon.provider",
                target
            )
        } else {
            // If file is not present download from url.
            val url = Constants.MEDIA_IMAGE_URL + message.filename
            val tagPosition = holder.itemView.tag as Int
            if (tagPosition == position) {
                if (message.senderId == user.data?.id) {
                    holder.itemView.findViewById<ImageView>(R.id.ivSenderImageDownload).visibility = View.GONE
                    holder.itemView.findViewById<GeometricProgressView>(R.id.pbSenderImage).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<ImageView>(R.id.ivReceiverImageDownload).visibility = View.GONE
                    holder.itemView.findViewById<GeometricProgressView>(R.id.pbReceiverImage).visibility = View.VISIBLE
                }
            }
            val manager: DownloadManager

            //Create request for android download manager
            manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(url))
            request.setTitle(message.originalFilename) //Set a title for download
            request.setDescription(context.getString(R.string.downloading)) //Set description

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            request.setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                message.originalFilename
            )  //Where to store file
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(true)

            // The receiver is registered before enqueue but compares against requestId. enqueue
            // assigns requestId right away, while completion broadcasts arrive later, and until
            // then -1 matches no real download id.
            var requestId = -1L
            context.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val downloadId = intent!!.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1
                    )
                    // Only this download's completion is handled; the receiver then unregisters,
                    // so it runs once and is not kept past that.
                    if (downloadId != requestId) return
                    context!!.unregisterReceiver(this)
                    var c: Cursor =
                        manager.query(DownloadManager.Query().setFilterById(downloadId))
                    // The query filters on this single download id. Only STATUS_SUCCESSFUL hides
                    // the icon and the spinner, and any other status leaves them as they are.
                    // notifyItemChanged makes the adapter redraw the row at this position.
                    if (c.moveToFirst()) {
                        val status: Int = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            if (tagPosition == position) {
                                if (message.senderId != user.data.id) {
                                    holder.itemView.findViewById<ImageView>(R.id.ivReceiverImageDownload).visibility = View.GONE
                                    holder.itemView.findViewById<GeometricProgressView>(R.id.pbReceiverImage).visibility = View.GONE
                                } else {
                                    holder.itemView.findViewById<ImageView>(R.id.ivSenderImageDownload).visibility = View.GONE
                                    holder.itemView.findViewById<GeometricProgressView>(R.id.pbSenderImage).visibility = View.GONE
                                }
                            }
                            chatAdapter.notifyItemChanged(position)
                        }
                    }
                    c.close()
                }
            }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            requestId = manager.enqueue(request)
        }
    }

    /**
     * Works like downloadImageFile but uses the Media/Audio subfolder both for the check and for
     * the download destination. That is the folder startRecording writes to, so recorded and
     * downloaded audio end up side by side.
     */
    private fun downloadAudioFile(context: Activity, holder: ChatAdapter.MyViewHolder, message: Message, position: Int) {
        //Create a file, first parameter is the location, second is the file name
        val audioDir = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "Media/Audio"
        )
        val target = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "Media/Audio/" + message.originalFilename!!
        )
        Log.e("FILE PATH", "File Path:$target")

        if (!isInsideFolder(audioDir, target)) {
            return
        }

        // If the file already exists, only resolve its content uri
        if (target.exists()) {
            FileProvider.getUriForFile(
                context,
                "com.taltadex.kidzoon.provider",
                target
            )
        } else {
            val url = Constants.MEDIA_AUDIO_URL + message.filename

            // Uses the same row check as the image download, here switching the audio download
            // icon and its ProgressBar.
            val tagPosition = holder.itemView.tag as Int
            if (tagPosition == position) {
                if (message.senderId == user.data.id) {
                    holder.itemView.findViewById<ImageView>(R.id.ivSenderDownloadAudio).visibility = View.GONE
                    holder.itemView.findViewById<ProgressBar>(R.id.pbSenderDownloadAudio).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<ImageView>(R.id.ivReceiverDownloadAudio).visibility = View.GONE
                    holder.itemView.findViewById<ProgressBar>(R.id.pbReceiverDownloadAudio).visibility = View.VISIBLE
                }
            }
            lateinit var manager: DownloadManager

            //Create request for android download manager
            manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(url))
            request.setTitle(message.originalFilename) //Set a title for download
            request.setDescription(context.getString(R.string.downloading)) //Set description


            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            request.setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS + "/Media/Audio",
                message.originalFilename
            ) //Where to store file
            request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI or
                        DownloadManager.Request.NETWORK_MOBILE
            )
            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(true)
            // As with images, requestId is filled in by enqueue below. The receiver acts only on
            // this download's completion and then unregisters itself.
            var requestId = -1L
            context.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val downloadId = intent!!.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1
                    )
                    if (downloadId != requestId) return
                    context!!.unregisterReceiver(this)
                    var c: Cursor = manager.query(DownloadManager.Query().setFilterById(downloadId))
                    if (c.moveToFirst()) {
                        val status: Int = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            if (tagPosition == position) {
                                if (message.senderId != user.data.id) {
                                    holder.itemView.findViewById<ImageView>(R.id.ivReceiverDownloadAudio).visibility = View.GONE
                                    holder.itemView.findViewById<ProgressBar>(R.id.pbReceiverDownloadAudio).visibility = View.GONE
                                } else {
                                    holder.itemView.findViewById<ImageView>(R.id.ivSenderDownloadAudio).visibility = View.GONE
                                    holder.itemView.findViewById<ProgressBar>(R.id.pbSenderDownloadAudio).visibility = View.GONE
                                }
                            }
                            chatAdapter.notifyItemChanged(position)
                        }
                    }
                    c.close()
                }
            }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            requestId = manager.enqueue(request)
        }
    }

    /**
     * On a non-null reply, the stored unread count for this friend is set to 0. A failed call
     * leaves the count as it was.
     */
    private fun callReadAllMessageApi() {
        // Mark all messages from this friend as read
        val call: Single<BaseResponse<Blank>> = AppClient.client.readAllMessage(
            AppSession.getDeviceId(),
            AppSession.getDeviceType(),
            AppSession.getLocale(),
            friend?.id!!
        )
        ClientResponse<BaseResponse<Blank>>().getRxResponse(disposable, call, currActivity, null, false,
            object : APIResponse<BaseResponse<Blank>> {
                override fun onResponse(response: BaseResponse<Blank>?) {
                    if (response != null) {
                        FriendsMethods.updateUnreadCount(db, 0, friend?.id!!)
                    }
                }
            })
    }

    /**
     * Called with the result of the getUnreadCount query started in onCreate. A count of zero or
     * less sends no request.
     */
    override fun onGetUnreadCount(unread_count: Int) {
        if (unread_count > 0) {
            callReadAllMessageApi()
        }
    }

    /**
     * Vibrates once for 500 ms. From API 26 it uses a one-shot VibrationEffect at the default
     * amplitude, and earlier versions use the duration-only call.
     */
    private fun setVibration() {
        val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            v!!.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        else {
            //deprecated in API 26
            v.vibrate(500)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only getIntent() is replaced. friend, the title and the message list keep the values
        // read in onCreate.
        setIntent(intent)
    }
}
