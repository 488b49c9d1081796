/*
 * Lists the notification settings fetched from the server as one switch row each, and sends every
 * switch change back for that one setting. onCreate creates the disposable before fetchSettings
 * runs; fetchSettings clears llSettings and hands each returned setting to addSettingRow, whose
 * switch listener posts updateNotificationSetting with that setting's name. Each row's
 * NotificationSetting object is shared by its label, its switch and its callbacks. Its enabled
 * field is only changed after the server answers, so it is the value the switch is checked
 * against. Every request is given the one CompositeDisposable, which onDestroy disposes.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.models.NotificationSetting
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_notification_setting.*
import kotlinx.android.synthetic.main.row_notification_setting.view.*

/**
 * One switch per kind of notification the server sends; switching one off stops that kind.
 */
class NotificationSettingActivity : LocalizeActivity(), View.OnClickListener {

    private val currActivity: Activity = this
    // Must be set in onCreate before any request, since each getRxResponse call is given this
    // instance.
    lateinit var disposable: CompositeDisposable

    companion object {
        fun open(currActivity: Activity) {
            currActivity.startActivity(Intent(currActivity, NotificationSettingActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_setting)
        tvTitle.text = getString(R.string.drawer_notification_settings)
        // Created before fetchSettings runs, because fetchSettings passes it on at once and an
        // unset lateinit would throw.
        disposable = CompositeDisposable()
        btnBack.setOnClickListener(this)
        fetchSettings()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnBack -> onBackPressed()
        }
    }

    /** The label and icon of a setting, by the notification type it is named after. */
    private fun describe(setting: NotificationSetting): String {
        // Both resources come out of one when; invitationReceived and invitationAccepted share a
        // label and icon. Any other name returns early, so the row shows the raw server name and
        // setting.image keeps whatever it held.
        val (label, image) = when (setting.settingName) {
            "newPostPublished" -> Pair(R.string.setting_new_post, R.drawable.post)
            "likePost" -> Pair(R.string.setting_like_post, R.drawable.ic_like_noti)
            "commentPost" -> Pair(R.string.setting_comment_post, R.drawable.comments_noti)
            "likePostComment" -> Pair(R.string.setting_like_comment, R.drawable.ic_like_noti)
            "sharePost" -> Pair(R.string.setting_share_post, R.drawable.post)
            "invitationReceived", "invitationAccepted" -> Pair(R.string.setting_invitation, R.drawable.invite)
            "userFollowings" -> Pair(R.string.setting_follow, R.drawable.ic_add_photo)
            "chat" -> Pair(R.string.setting_chat, R.drawable.ic_chat_unselect)
            else -> return setting.settingName
        }
        // The icon is written onto the setting so addSettingRow can read it after describe
        // returns, which is why describe runs before the icon line there.
        setting.image = image
        return getString(label)
    }

    private fun fetchSettings() {
        val single = AppClient.client.notificationSettings(AppSession.deviceId, AppSession.deviceType, AppSession.locale)
        ClientResponse<BaseResponse<ArrayList<NotificationSetting>>>().getRxResponse(disposable, single, currActivity, null, true,
            object : APIResponse<BaseResponse<ArrayList<NotificationSetting>>> {
                override fun onResponse(response: BaseResponse<ArrayList<NotificationSetting>>?) {
                    if (response != null) {
                        // Cleared first so the list shows exactly the rows of this response.
                        llSettings.removeAllViews()
                        for (setting in response.data) {
                            addSettingRow(setting)
                        }
                    }
                }
            })
    }

    private fun addSettingRow(setting: NotificationSetting) {
        val row = layoutInflater.inflate(R.layout.row_notification_setting, llSettings, false)
        row.tvSettingName.text = describe(setting)
        setting.image?.let { row.ivSetting.setImageResource(it) }
        // enabled is an Int flag: 1 shows the switch on, any other value shows it off.
        row.switchSetting.isChecked = setting.enabled == 1
        // The checked state is set before this listener is attached, so filling the row sends no
        // request.
        row.switchSetting.setOnCheckedChangeListener { button, checked ->
            val enabled = if (checked) 1 else 0
            // Returns when the switch already matches the accepted value. Example: stored 1, user
            // turns it off, so enabled is 0 and a request goes out. If it is refused, the callback
            // sets isChecked back to true, which fires this listener again with enabled 1, equal
            // to setting.enabled, so no second request is sent.
            if (enabled == setting.enabled) return@setOnCheckedChangeListener
            val single = AppClient.client.updateNotificationSetting(AppSession.deviceId, AppSession.deviceType,
                AppSession.locale, setting.settingName, enabled)
            ClientResponse<BaseResponse<Blank>>().getRxResponse(disposable, single, currActivity, null, false,
                object : APIResponse<BaseResponse<Blank>> {
                    // setting.enabled changes only on a non-null response, so it always holds the
                    // last value the server accepted.
                    override fun onResponse(response: BaseResponse<Blank>?) {
                        // A refused change puts the switch back.
                        if (response != null) setting.enabled = enabled else button.isChecked = setting.enabled == 1
                    }
                })
        }
        llSettings.addView(row)
    }
}
