/*
 * Runs a two-step sign-in. The country list comes from the Room cache through onGetAllCountries,
 * and is refreshed by writing the server's list into Room. The chosen country's dial code and the
 * typed number request a code, and that answer (loginWithOtp) reveals the code field. Verifying
 * the code stores the user and token, drops any old socket and hands off to openNextStep. country
 * and loginWithOtp are the state that the two button clicks depend on.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.DbMethods.CountryMethods
import com.taltadex.kidzoon.Room.Listeners.CountryListener
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Country
import com.taltadex.kidzoon.models.Data
import com.taltadex.kidzoon.models.LoginWithOtp
import com.taltadex.kidzoon.models.User
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.MyApplication

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_login.*

/**
 * Sign-in by mobile number: the country's dial code and the number ask the server for a one-time
 * code, and the code sent back signs the user in.
 */
class LoginActivity : LocalizeActivity(), View.OnClickListener, CountryListener {

    private val currActivity: Activity = this
    lateinit var disposable: CompositeDisposable
    lateinit var db: AppDatabase
    // Replaced wholesale on each cache delivery; the dialog's item indexes point into it.
    private var arrCountry = ArrayList<Country>()
    // Stays null until a list arrives or the user picks a country; tvSendCode refuses to send
    // while it is null.
    private var country: Country? = null
    // Set by a successful send; the verify call needs its id and token.
    private var loginWithOtp: LoginWithOtp? = null

    companion object {
        fun open(currActivity: Activity) {
            currActivity.startActivity(Intent(currActivity, LoginActivity::class.java))
        }

        /**
         * Opens the step a signed-in user is at, in the order SplashActivity uses: gender, then
         * name and birth date, then profile set-up for a new user; the feeds tab otherwise.
         */
        fun openNextStep(currActivity: Activity, data: Data) {
            // Any is_returner other than 0 goes to HomeActivity, whatever the other fields hold.
            if (data.is_returner == 0) {
                if (data.gender == null) {
                    SelectGenderActivity.open(currActivity, "", 0, 1111)
                } else if (data.name == null || data.dob == null) {
                    WhatsYourNameActivity.open(currActivity)
                } else {
                    SetUpProfileActivity.open(currActivity)
                }
            } else {
                HomeActivity.open(currActivity, 1)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        disposable = CompositeDisposable()
        // Never null here, since getAppDataBase builds the database when it is missing.
        db = AppDatabase.getAppDataBase(MyApplication.appContext)!!
        // The code field stays hidden until a send succeeds.
        llOtp.visibility = View.GONE
        // The cached countries show at once; the server's list then replaces them through Room.
        CountryMethods.getAllCountries(disposable, db, this)
        fetchCountries()
        llCountry.setOnClickListener(this)
        tvSendCode.setOnClickListener(this)
        tvVerify.setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.llCountry -> countryDialog()
            R.id.tvSendCode -> {
                // Trimmed, so spaces around the number neither pass the empty check nor reach the
                // server.
                val mobile = etMobile.text.toString().trim()
                if (country == null || mobile.isEmpty()) {
                    AppUtils.showSnackBar(currActivity, etMobile, getString(R.string.mobile_required))
                } else {
                    callLogin(country!!.dial_code, mobile)
                }
            }
            R.id.tvVerify -> {
                val otp = etOtp.text.toString().trim()
                // Verifying before any code was sent is refused like an empty code.
                if (loginWithOtp == null || otp.isEmpty()) {
                    AppUtils.showSnackBar(currActivity, etOtp, getString(R.string.otp_required))
                } else {
                    callVerifyOtp(otp)
                }
            }
        }
    }

    override fun onGetAllCountries(countries: List<Country>?) {
        arrCountry.clear()
        countries?.let { arrCountry.addAll(it) }
        // Only the first delivery picks a default, arrCountry[0]; later deliveries keep the user's
        // choice. A null list clears arrCountry and picks nothing.
        if (country == null && arrCountry.isNotEmpty()) {
            onCountryClickListener(arrCountry[0])
        }
    }

    override fun onCountryClickListener(country: Country) {
        this.country = country
        tvDialCode.text = country.dial_code
    }

    private fun countryName(country: Country): String {
        // The "ar" locale shows the name field and any other locale shows en_name; a dial_code of
        // +1, for example, gives the name followed by (+1).
        val name = if (AppSession.locale == "ar") country.name else country.en_name
        return "$name (${country.dial_code})"
    }

    private fun countryDialog() {
        // With no countries loaded yet, the tap does nothing.
        if (arrCountry.isEmpty()) return
        // The item index which follows arrCountry order, since the labels are mapped from it, so
        // it selects the matching country.
        AlertDialog.Builder(currActivity)
            .setTitle(getString(R.string.select_country))
            .setItems(arrCountry.map { countryName(it) }.toTypedArray()) { dialog, which ->
                onCountryClickListener(arrCountry[which])
                dialog.dismiss()
            }
            .show()
    }

    private fun fetchCountries() {
        val single = AppClient.client.countries(AppSession.deviceId, AppSession.deviceType, AppSession.locale)
        // No progress dialog, since this runs in the background while the cached list is already
        // shown.
        ClientResponse<BaseResponse<ArrayList<Country>>>().getRxResponse(disposable, single, currActivity, null, false,
            object : APIResponse<BaseResponse<ArrayList<Country>>> {
                override fun onResponse(response: BaseResponse<ArrayList<Country>>?) {
                    // An empty or failed answer leaves the cache as it is rather than clearing it.
                    if (response != null && response.data.isNotEmpty()) {
                        CountryMethods.insertCountryList(db, response.data)
                    }
                }
            })
    }

    private fun callLogin(dialCode: String, mobile: String) {
        val single = AppClient.client.login(AppSession.deviceId, AppSession.deviceType, AppSession.locale, dialCode, mobile)
        ClientResponse<BaseResponse<LoginWithOtp>>().getRxResponse(disposable, single, currActivity, null, true,
            object : APIResponse<BaseResponse<LoginWithOtp>> {
                override fun onResponse(response: BaseResponse<LoginWithOtp>?) {
                    if (response != null) {
                        // Each resend replaces the earlier answer, so only the newest id and token
                        // are verified.
                        loginWithOtp = response.data
                        llOtp.visibility = View.VISIBLE
                        // Pressing the button again repeats the same request with the current
                        // country and number.
                        tvSendCode.text = getString(R.string.resend_code)
                        etOtp.requestFocus()
                    }
                }
            })
    }

    private fun callVerifyOtp(otp: String) {
        val single = AppClient.client.verifyOtp(AppSession.deviceId, AppSession.deviceType, AppSession.locale,
            loginWithOtp!!.id, loginWithOtp!!.token, otp)
        ClientResponse<BaseResponse<User>>().getRxResponse(disposable, single, currActivity, null, true,
            object : APIResponse<BaseResponse<User>> {
                override fun onResponse(response: BaseResponse<User>?) {
                    if (response != null) {
                        // For example, an expires_in of 3600 gives a refresh time 3,600,000 ms,
                        // one hour, after now.
                        val user = response.data
                        // expires_in is given in seconds, as for the refreshed token.
                        user.tokenRefreshtime = System.currentTimeMillis() + user.expires_in.toLong() * 1000
                        val preferences = AppPreferences.getInstance(MyApplication.appContext)
                        preferences.saveUserDetails(user)
                        // The token is also stored on its own under KEY_TOKEN, as well as inside
                        // the saved user.
                        preferences.saveInPreference(Constants.KEY_TOKEN, user.access_token)
                        // A socket left from an earlier sign-in carries the old user; the next
                        // screen opens a new one for this user.
                        AppSession.mSocket?.disconnect()
                        AppSession.mSocket = null
                        // user.data carries the is_returner, gender, name and dob fields that pick
                        // the next screen.
                        openNextStep(currActivity, user.data)
                        // Finishing keeps the sign-in screen out of the back stack.
                        finish()
                    }
                }
            })
    }
}
