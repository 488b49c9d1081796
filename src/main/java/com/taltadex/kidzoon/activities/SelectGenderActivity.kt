/*
 * Keeps the tapped gender in a field and colours its label red and the other grey; Next sends that
 * value with updateGender. On a non-null response, the returned Data replaces the stored user and
 * RESULT_OK carries "gender" back to the caller. The screen then closes in every case, after first
 * opening the next step through LoginActivity.openNextStep with the returned data when flag is 0.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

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

import kotlinx.android.synthetic.main.activity_select_gender.*

/**
 * Picks the user's gender ("male" or "female") and saves it on the server and in the stored user.
 * Opened with flag 0 during sign-up, it goes on to the next step; with any other flag it only
 * answers the caller with "gender".
 */
class SelectGenderActivity : LocalizeActivity(), View.OnClickListener {

    private val currActivity: Activity = this
    lateinit var disposable: CompositeDisposable
    private var gender = ""
    // Defaults to 0 when the extra is missing, which counts as the sign-up case.
    private var flag = 0

    companion object {
        fun open(currActivity: Activity, gender: String, flag: Int, requestCode: Int) {
            val intent = Intent(currActivity, SelectGenderActivity::class.java)
            intent.putExtra("gender", gender)
            intent.putExtra("flag", flag)
            currActivity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_gender)
        disposable = CompositeDisposable()
        flag = intent.getIntExtra("flag", 0)
        // An empty value leaves both labels grey and Next refused until a tap; any other string is
        // kept as the choice, even one that matches neither label.
        selectGender(intent.getStringExtra("gender") ?: "")
        llMale.setOnClickListener(this)
        llFemale.setOnClickListener(this)
        tvNext.setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.llMale -> selectGender("male")
            R.id.llFemale -> selectGender("female")
            R.id.tvNext -> {
                if (gender.isEmpty()) {
                    AppUtils.showSnackBar(currActivity, tvNext, getString(R.string.gender_required))
                } else {
                    callUpdateGender()
                }
            }
        }
    }

    // The field is assigned first, and both colours are worked out from the new value.
    private fun selectGender(gender: String) {
        this.gender = gender
        val red = ContextCompat.getColor(currActivity, R.color.colorRed)
        val grey = ContextCompat.getColor(currActivity, R.color.colorDarkGrey)
        tvMale.setTextColor(if (gender == "male") red else grey)
        tvFemale.setTextColor(if (gender == "female") red else grey)
    }

    private fun callUpdateGender() {
        val single = AppClient.client.updateGender(AppSession.deviceId, AppSession.deviceType, AppSession.locale, gender)
        ClientResponse<BaseResponse<Data>>().getRxResponse(disposable, single, currActivity, null, true,
            object : APIResponse<BaseResponse<Data>> {
                override fun onResponse(response: BaseResponse<Data>?) {
                    if (response != null) {
                        AppPreferences.getInstance(MyApplication.appContext).saveUserData(response.data)
                        // The result is set whatever the flag is, so a sign-up caller also
                        // receives "gender".
                        setResult(Activity.RESULT_OK, Intent().putExtra("gender", gender))
                        if (flag == 0) {
                            // Started before finish, from this activity, with the Data the server
                            // just returned.
                            LoginActivity.openNextStep(currActivity, response.data)
                        }
                        finish()
                    }
                }
            })
    }
}
