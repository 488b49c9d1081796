/*
 * Collects a name and a birth date, prefilled from the stored user details, and sends them with
 * the session's device id, type and locale once both are set. On a non-null reply it stores the
 * returned user, hands that user to LoginActivity.openNextStep and closes. The chosen date lives
 * in dob, which only setDob changes, so the field and the text on screen never differ. The
 * CompositeDisposable made in onCreate holds the request and is disposed in onDestroy.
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
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.MyApplication

import io.reactivex.disposables.CompositeDisposable


import kotlinx.android.synthetic.main.activity_whats_your_name.*

/**
 * Sign-up step for the user's name and date of birth ("yyyy-MM-dd"), saved on the server and in
 * the stored user, then on to the next step.
 */
class WhatsYourNameActivity : LocalizeActivity(), View.OnClickListener {

    // Kept so the click listener and the anonymous response callback can pass the activity where
    // an Activity is needed.
    private val currActivity: Activity = this
    lateinit var disposable: CompositeDisposable
    // Empty until a date is loaded from the stored user or picked; the Next check reads empty as
    // no date chosen.
    private var dob = ""

    companion object {
        fun open(currActivity: Activity) {
            currActivity.startActivity(Intent(currActivity, WhatsYourNameActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_whats_your_name)
        // Made before any listener is set, since callUpdateNameDob adds its request to it.
        disposable = CompositeDisposable()
        val data = AppPreferences.getInstance(MyApplication.appContext).userDetails?.data
        data?.name?.let { etName.setText(it) }
        data?.dob?.let { setDob(it) }
        tvDob.setOnClickListener(this)
        tvNext.setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    private fun setDob(dob: String) {
        this.dob = dob
        tvDob.text = dob
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tvDob -> AppUtils.pickDate(currActivity) { setDob(it) }
            R.id.tvNext -> {
                val name = etName.text.toString().trim()
                // Name is checked before date, so with both missing only the name message shows.
                when {
                    name.isEmpty() -> AppUtils.showSnackBar(currActivity, etName, getString(R.string.name_required))
                    dob.isEmpty() -> AppUtils.showSnackBar(currActivity, tvDob, getString(R.string.dob_required))
                    else -> callUpdateNameDob(name)
                }
            }
        }
    }

    private fun callUpdateNameDob(name: String) {
        val single = AppClient.client.updateNameDob(AppSession.deviceId, AppSession.deviceType, AppSession.locale, name, dob)
        ClientResponse<BaseResponse<Data>>().getRxResponse(disposable, single, currActivity, null, true,
            object : APIResponse<BaseResponse<Data>> {
                override fun onResponse(response: BaseResponse<Data>?) {
                    // A null reply does nothing, so the screen stays open and the user can tap
                    // Next again.
                    if (response != null) {
                        AppPreferences.getInstance(MyApplication.appContext).saveUserData(response.data)
                        LoginActivity.openNextStep(currActivity, response.data)
                        finish()
                    }
                }
            })
    }
}
