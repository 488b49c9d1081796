/*
 * Shows the account's privacy as three radio buttons and changes it on the server when one of the
 * three rows is tapped. The first state comes from the stored user. After a successful
 * updatePrivacy, the returned Data replaces the stored user and the buttons are redrawn from it.
 * The buttons therefore only ever show a value read back from storage or from the server, never
 * the tap itself, so a failed request leaves them unchanged.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Data
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.MyApplication

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_privacy_setting.*

/**
 * The account's privacy (Data.privacy): public, friends or only me. It is the audience new posts
 * start with, and an account that is not public has its followers wait in the follow requests.
 */
class PrivacySettingActivity : LocalizeActivity(), View.OnClickListener {

    private val currActivity: Activity = this
    lateinit var disposable: CompositeDisposable

    companion object {
        fun open(currActivity: Activity) {
            currActivity.startActivity(Intent(currActivity, PrivacySettingActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_setting)
        tvTitle.text = getString(R.string.drawer_privacy_settings)
        disposable = CompositeDisposable()
        // With no stored user or no privacy the value is null, which equals none of the constants,
        // so all three buttons start unchecked.
        showPrivacy(AppPreferences.getInstance(MyApplication.appContext).userDetails?.data?.privacy)
        btnBack.setOnClickListener(this)
        llPublic.setOnClickListener(this)
        llFriend.setOnClickListener(this)
        llOnlyMePrivacy.setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    private fun showPrivacy(privacy: String?) {
        // Each button is set on its own, so exactly one is checked only when privacy matches one
        // of the three constants; any other string clears all three.
        rbPublic.isChecked = privacy == Constants.PRIVACY_PUBLIC
        rbFriends.isChecked = privacy == Constants.PRIVACY_FRIENDS
        rbOnlyMe.isChecked = privacy == Constants.PRIVACY_ONLY_ME
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnBack -> onBackPressed()
            // A tap on the row already selected still sends a request, as nothing compares it with
            // the stored privacy.
            R.id.llPublic -> callUpdatePrivacy(Constants.PRIVACY_PUBLIC)
            R.id.llFriend -> callUpdatePrivacy(Constants.PRIVACY_FRIENDS)
            R.id.llOnlyMePrivacy -> callUpdatePrivacy(Constants.PRIVACY_ONLY_ME)
        }
    }

    private fun callUpdatePrivacy(privacy: String) {
        val single = AppClient.client.updatePrivacy(AppSession.deviceId, AppSession.deviceType, AppSession.locale, privacy)
        ClientResponse<BaseResponse<Data>>().getRxResponse(disposable, single, currActivity, null, true,
            object : APIResponse<BaseResponse<Data>> {
                override fun onResponse(response: BaseResponse<Data>?) {
                    if (response != null) {
                        // The whole Data from the server replaces the stored user before the
                        // redraw, so later reads of userDetails see the new privacy.
                        AppPreferences.getInstance(MyApplication.appContext).saveUserData(response.data)
                        showPrivacy(response.data.privacy)
                    }
                }
            })
    }
}
