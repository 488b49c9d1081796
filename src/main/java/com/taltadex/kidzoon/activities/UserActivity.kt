/*
 * Lets the user choose a user name once. On create it reads the stored user details: if a name
 * exists it is shown read-only with save hidden, otherwise the field stays editable and save is
 * shown. While the user types, the text watcher keeps userName current and, a second after each
 * edit, asks the server whether the name can be used; only a response from the server enables
 * save. Pressing save trims and checks the text, sends it, and on success writes it into the
 * stored user details and closes. Both requests get the same disposable, which onDestroy disposes.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.models.Data
import com.taltadex.kidzoon.models.User
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.MyApplication
import com.taltadex.kidzoon.utils.RegExp

import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_user.*

class UserActivity : LocalizeActivity(), View.OnClickListener {

    // Passed to ClientResponse as the host activity for both requests.
    private val currActivity: Activity = this
    private val currContext: Context = MyApplication.appContext
    // Created in onCreate before setListener, so it exists before any text change can start a
    // request; disposed in onDestroy.
    lateinit var disposable: CompositeDisposable
    private var isLoading = false
    // Read once in onCreate to choose between locked and editable mode; the save path reads
    // preferences again instead of using this copy.
    private var user: User? = null
    // Holds the raw text set by the watcher, or the trimmed text after checkValidation; both
    // requests send whatever it holds when they run.
    var userName: String = ""


    companion object {
        /**
         * Starts the screen with no extras; all its state comes from stored preferences.
         */
        fun open(currActivity: Activity) {
            val intent = Intent(currActivity, UserActivity::class.java)
            currActivity.startActivity(intent)
        }
    }

    /**
     * On create method
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)

        tvTitle.text = getString(R.string.username)
        user = AppPreferences.getInstance(MyApplication.appContext).userDetails
        disposable = CompositeDisposable()

        // A stored name of any value, even an empty one, locks the field; only a null name, data
        // or user leaves it editable.
        if (user?.data?.username != null) {
            etUserId.setText(user?.data?.username)
            // If user name is already there disable edit text
            tvSaveId.visibility = View.GONE
            etUserId.isEnabled = false
            etUserId.isFocusable = false

        } else {
            // Show save button for user
            tvSaveId.visibility = View.VISIBLE
            etUserId.isEnabled = true

        }

        setListener()
    }

    /**
     * Set listener
     */
    private fun setListener() {
        btnBack.setOnClickListener(this)
        tvSaveId.setOnClickListener(this)

        etUserId.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                 // Each edit posts its own delayed check, and each check reads userName when it
                 // fires. Typing "a" then "b" quickly posts two checks, and both send "ab".
                 Handler().postDelayed({
                    if (userName.isNotEmpty())
                        callCheckUserName()
                }, 1000)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs before afterTextChanged, so userName already holds the new text when the
                // delayed check is posted.
                userName = s.toString()
            }

        })
    }

    override fun onClick(v: View?) {
        v!!.let {
            when (it.id) {
                R.id.btnBack -> {
                    onBackPressed()
                }

                R.id.tvSaveId -> {
                    // checkValidation trims userName, so callChangeUserName sends the trimmed text.
                    if (checkValidation())
                        callChangeUserName()
                }
            }
        }
    }

    private fun checkValidation(): Boolean {
        // Trimming here means "  kid1 " is checked and saved as "kid1", while the field itself
        // keeps the spaces.
        userName = etUserId.text.toString().trim()
        return when {
            RegExp.chkEmpty(userName) -> {
                tvUserNameError.visibility = View.VISIBLE
                tvUserNameError.text = getString(R.string.username_required)
                false
            }

            // This branch shows the error view without setting its text, so the view keeps the
            // text it last had.
            !RegExp.isValidUserName(userName) -> {
                tvUserNameError.visibility = View.VISIBLE
                false
            }

            else -> {
                // A valid name hides any error from an earlier attempt.
                tvUserNameError.visibility = View.GONE
                true
            }
        }
    }


    /**
     * On destroy
     */
    public override fun onDestroy() {
        super.onDestroy()
        // Disposes the composite that was handed to both requests.
        disposable.dispose()
    }

    /**
     * Checks with the server whether the entered user name can be used
     */
    fun callCheckUserName() {
        val call = AppClient.client.checkUserName(
            AppSession.deviceId, AppSession.deviceType,
            AppSession.getLocale(), userName
        )
        // Save stays disabled until a check returns a response; a null response keeps it disabled
        // and shows the error icon instead.
        tvSaveId.isEnabled = false

        ClientResponse<BaseResponse<Blank>>().getRxResponse(
            disposable, call, currActivity,
            null,
            false,
            object : APIResponse<BaseResponse<Blank>> {
                override fun onResponse(response: BaseResponse<Blank>?) {
                    response?.let {
                        ivError.visibility = View.GONE
                        tvSaveId.isEnabled = true
                    } ?: kotlin.run {
                        ivError.visibility = View.VISIBLE
                    }
                }
            })
    }

    /**
     * Saves the entered user name on the server and in the stored user details
     */
    private fun callChangeUserName() {
        val call = AppClient.client.changeUsername(
            AppSession.deviceId, AppSession.deviceType,
            AppSession.getLocale(), userName
        )
        // Disabling save prevents a second request while this one is pending. Only a non-null
        // response ends the screen; a null one (a refused name) enables save again.
        tvSaveId.isEnabled = false

        ClientResponse<BaseResponse<Blank>>().getRxResponse(
            disposable, call, currActivity,
            null,
            true,
            object : APIResponse<BaseResponse<Blank>> {
                override fun onResponse(response: BaseResponse<Blank>?) {
                    response?.let {
                        // Reads preferences again, sets only the username on the stored object,
                        // and saves that same object back.
                        val userResponse =
                            AppPreferences.getInstance(MyApplication.appContext).userDetails
                        val data: Data? = userResponse?.data
                        data?.username = userName
                        userResponse?.data = data!!
                        AppPreferences.getInstance(MyApplication.appContext)
                            .saveUserDetails(userResponse)
                        // The screen closes only after the save, so the next time it opens the
                        // name is found and the field is shown locked.
                        finish()
                    } ?: kotlin.run {
                        tvSaveId.isEnabled = true
                    }

                }
            })
    }

}
