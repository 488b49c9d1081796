/*
 * Reads three password fields, checks the new password locally, and sends the current and new
 * passwords to the server. Only a non-null answer shows a toast and closes the screen. The
 * CompositeDisposable made in onCreate gathers the call, and disposing it in onDestroy ends
 * whatever was added to it.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.AppUtils

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_change_password.*

/**
 * Changes the account's password: the current one (empty while none is set), then the new one twice.
 */
class ChangePasswordActivity : LocalizeActivity(), View.OnClickListener {

    private val currActivity: Activity = this
    // Must be created in onCreate before any click can reach callChangePassword.
    lateinit var disposable: CompositeDisposable

    companion object {
        fun open(currActivity: Activity) {
            currActivity.startActivity(Intent(currActivity, ChangePasswordActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        tvTitle.text = getString(R.string.drawer_change_password)
        disposable = CompositeDisposable()
        btnBack.setOnClickListener(this)
        tvSave.setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnBack -> onBackPressed()
            R.id.tvSave -> {
                val oldPassword = etOldPassword.text.toString()
                val newPassword = etNewPassword.text.toString()
                // The empty check runs first, so an empty new password with an empty confirmation
                // shows password_required, not a mismatch.
                when {
                    // An account made by one-time code has no password yet: the server checks the current one.
                    newPassword.isEmpty() ->
                        AppUtils.showSnackBar(currActivity, tvSave, getString(R.string.password_required))
                    // Exact text comparison: a trailing space in one field counts as a mismatch.
                    newPassword != etConfirmPassword.text.toString() ->
                        AppUtils.showSnackBar(currActivity, tvSave, getString(R.string.password_not_match))
                    else -> callChangePassword(oldPassword, newPassword)
                }
            }
        }
    }

    private fun callChangePassword(oldPassword: String, newPassword: String) {
        // The current password is sent as typed, even when it is empty.
        val single = AppClient.client.changePassword(AppSession.deviceId, AppSession.deviceType, AppSession.locale, oldPassword, newPassword)
        ClientResponse<BaseResponse<Blank>>().getRxResponse(disposable, single, currActivity, null, true,
            object : APIResponse<BaseResponse<Blank>> {
                override fun onResponse(response: BaseResponse<Blank>?) {
                    // A null response ends silently here, and the screen stays with the fields as
                    // typed.
                    if (response != null) {
                        AppUtils.showToast(currActivity, getString(R.string.password_changed), false)
                        finish()
                    }
                }
            })
    }
}
