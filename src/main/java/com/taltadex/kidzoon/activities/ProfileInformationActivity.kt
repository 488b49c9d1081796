/*
 * Edits the stored user's name and date of birth, and shows the username, gender and photo.
 * onCreate fills the form from the stored user. The dob field is shared by the date picker, the
 * save check and the request. callUpdateNameDob sends the trimmed name with dob, stores the
 * returned Data and closes the screen. Gender goes through SelectGenderActivity under request code
 * 1001, and on RESULT_OK the header is redrawn from the stored user rather than from the result
 * intent.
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
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.MyApplication

import io.reactivex.disposables.CompositeDisposable


import kotlinx.android.synthetic.main.activity_profile_information.*

/**
 * The signed-in user's personal information: name and date of birth can be edited here, the
 * gender through SelectGenderActivity; the username is shown as set once in UserActivity.
 */
class ProfileInformationActivity : LocalizeActivity(), View.OnClickListener {

    private val currActivity: Activity = this
    lateinit var disposable: CompositeDisposable
    // Empty means no date chosen yet; save refuses an empty value, so a user with no stored dob
    // must pick one first.
    private var dob = ""
    private val REQUEST_CODE_GENDER = 1001

    companion object {
        fun open(currActivity: Activity) {
            currActivity.startActivity(Intent(currActivity, ProfileInformationActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_information)
        tvTitle.text = getString(R.string.drawer_profile_information)
        disposable = CompositeDisposable()
        // With no stored user this is null and every field starts empty.
        val data = AppPreferences.getInstance(MyApplication.appContext).userDetails?.data
        // The name is set only here and not in setUserData, so redrawing after a gender change
        // keeps whatever name the user has typed.
        etName.setText(data?.name)
        dob = data?.dob ?: ""
        setUserData(data)
        btnBack.setOnClickListener(this)
        tvDob.setOnClickListener(this)
        tvGender.setOnClickListener(this)
        tvSave.setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    private fun setUserData(data: Data?) {
        // A username such as "kid1" shows as "@kid1"; with none the label is empty.
        tvUserName.text = data?.username?.let { "@$it" } ?: ""
        tvDob.text = dob
        tvGender.text = when (data?.gender) {
            "male" -> getString(R.string.male)
            "female" -> getString(R.string.female)
            else -> ""
        }
        // The placeholder follows the gender: "male" gets ic_male, anything else, including no
        // gender, gets ic_female.
        AppUtils.setPicassoImage(Constants.USER_IMAGE_URL + data?.image, ivUser,
            if (data?.gender == "male") R.drawable.ic_male else R.drawable.ic_female)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnBack -> onBackPressed()
            R.id.tvGender -> {
                val gender = AppPreferences.getInstance(MyApplication.appContext).userDetails?.data?.gender ?: ""
                // Flag 1 makes SelectGenderActivity save and answer with a result instead of
                // opening the next sign-up step, which it does only for flag 0.
                SelectGenderActivity.open(currActivity, gender, 1, REQUEST_CODE_GENDER)
            }
            // The picked value replaces both the field and the label; nothing is sent until Save.
            R.id.tvDob -> AppUtils.pickDate(currActivity) { dob = it; tvDob.text = it }
            R.id.tvSave -> {
                val name = etName.text.toString().trim()
                // The name is checked before the date, so when both are missing only the name
                // message shows.
                when {
                    name.isEmpty() -> AppUtils.showSnackBar(currActivity, etName, getString(R.string.name_required))
                    dob.isEmpty() -> AppUtils.showSnackBar(currActivity, tvDob, getString(R.string.dob_required))
                    else -> callUpdateNameDob(name)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // SelectGenderActivity has saved the new gender in the stored user already.
        if (requestCode == REQUEST_CODE_GENDER && resultCode == Activity.RESULT_OK) {
            setUserData(AppPreferences.getInstance(MyApplication.appContext).userDetails?.data)
        }
    }

    private fun callUpdateNameDob(name: String) {
        val single = AppClient.client.updateNameDob(AppSession.deviceId, AppSession.deviceType, AppSession.locale, name, dob)
        ClientResponse<BaseResponse<Data>>().getRxResponse(disposable, single, currActivity, null, true,
            object : APIResponse<BaseResponse<Data>> {
                override fun onResponse(response: BaseResponse<Data>?) {
                    if (response != null) {
                        AppPreferences.getInstance(MyApplication.appContext).saveUserData(response.data)
                        // The screen closes only on a non-null response, so a failed save leaves
                        // the user's input on the form.
                        finish()
                    }
                }
            })
    }
}
