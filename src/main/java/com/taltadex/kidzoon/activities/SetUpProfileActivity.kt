/*
 * Collects a username and an optional photo and sends both with setUpProfile. Tapping the photo
 * opens CameraActivity under request code 1001. Its result gives the uploaded file's server name,
 * kept in image, and the local file, shown in ivUser. Done checks the trimmed username, sends
 * image (empty when no photo was picked), stores the returned Data, then opens HomeActivity with 1
 * before closing.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.squareup.picasso.Picasso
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

import java.io.File

import kotlinx.android.synthetic.main.activity_set_up_profile.*

/**
 * Last sign-up step: a username and an optional photo, uploaded through CameraActivity. The
 * server marks the user as returning (is_returner), and the app opens on the feeds tab.
 */
class SetUpProfileActivity : LocalizeActivity(), View.OnClickListener {

    private val currActivity: Activity = this
    lateinit var disposable: CompositeDisposable
    // Stays empty until a photo comes back, so a user who skips the photo sends an empty image
    // name.
    private var image = ""
    // ic_female unless the stored gender is "male"; used both as the first picture and as
    // Picasso's placeholder while the picked file loads.
    private var placeholder = R.drawable.ic_female
    private val REQUEST_CODE_IMAGE = 1001

    companion object {
        fun open(currActivity: Activity) {
            currActivity.startActivity(Intent(currActivity, SetUpProfileActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_up_profile)
        disposable = CompositeDisposable()
        val data = AppPreferences.getInstance(MyApplication.appContext).userDetails?.data
        if (data?.gender == "male") placeholder = R.drawable.ic_male
        ivUser.setImageResource(placeholder)
        // The field is prefilled only when the stored user already has a username.
        data?.username?.let { etUserName.setText(it) }
        ivUser.setOnClickListener(this)
        tvDone.setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivUser -> CameraActivity.open(currActivity, 1, Constants.USER_IMAGE_PATH, REQUEST_CODE_IMAGE)
            R.id.tvDone -> {
                val userName = etUserName.text.toString().trim()
                if (userName.isEmpty()) {
                    AppUtils.showSnackBar(currActivity, etUserName, getString(R.string.username_required))
                } else {
                    callSetUpProfile(userName)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            // CameraActivity has already uploaded the photo; only its server name is sent here.
            image = data.getStringExtra("serverFileName") ?: ""
            // The cast throws if the result has no File under "file", so a RESULT_OK from
            // CameraActivity has to carry both this and "serverFileName".
            val file = data.getSerializableExtra("file") as File
            // Loads the local file rather than a server URL, so the picked photo shows without a
            // download.
            Picasso.get().load(file).placeholder(placeholder).into(ivUser)
        }
    }

    private fun callSetUpProfile(userName: String) {
        val single = AppClient.client.setUpProfile(AppSession.deviceId, AppSession.deviceType, AppSession.locale, image, userName)
        ClientResponse<BaseResponse<Data>>().getRxResponse(disposable, single, currActivity, null, true,
            object : APIResponse<BaseResponse<Data>> {
                override fun onResponse(response: BaseResponse<Data>?) {
                    if (response != null) {
                        AppPreferences.getInstance(MyApplication.appContext).saveUserData(response.data)
                        // Home is opened before finish, so this screen does not stay behind it.
                        HomeActivity.open(currActivity, 1)
                        finish()
                    }
                }
            })
    }
}
