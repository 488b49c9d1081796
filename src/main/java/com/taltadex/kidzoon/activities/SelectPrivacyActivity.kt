/*
 * Lets the user choose a privacy level from five options and returns the choice to the caller as
 * an activity result. A caller starts it with open, passing the current privacy string, and
 * onCreate checks the matching radio button. Each prepareUiFor method sets the shared privacy
 * field and checks exactly one of the five radio buttons. The public, friends and only-me rows
 * return at once, while the two friend-list options first open a picker and return only after it
 * reports back with a list.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.utils.Constants
import java.util.ArrayList

class SelectPrivacyActivity : LocalizeDarkActivity(), View.OnClickListener {
    /**
     * Used as the launching context when the friend-list pickers are opened.
     */
    private var currActivity: Activity = this
    /**
     * Holds the current selection and is sent back under the "privacy" key; it is empty only until
     * getExtra runs.
     */
    private var privacy = ""
    /**
     * The two request codes tell onActivityResult which picker answered, so they must stay
     * distinct.
     */
    private var REQUEST_CODE_EXCEPT_FRIENDS = 9999
    private var REQUEST_CODE_SPECIFIC_FRIENDS = 1111
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_privacy)
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.select_privacy)
        getExtra()
        setListener()
    }

    private fun getExtra() {
        // The !! throws if the caller gave no "privacy" extra. A value that matches none of the
        // five constants stays in privacy but leaves every radio button unchecked.
        privacy = intent.getStringExtra("privacy")!!
        if (privacy == Constants.PRIVACY_PUBLIC) {
            prepareUiForPublicPrivacy()
        } else if (privacy == Constants.PRIVACY_FRIENDS) {
            prepareUiForFriendsPrivacy()
        } else if (privacy == Constants.PRIVACY_ONLY_ME) {
            prepareUiForOnlyMePrivacy()
        } else if (privacy == Constants.PRIVACY_FRIENDS_EXCEPT) {
            prepareUiForFriendsExceptPrivacy()
        } else if (privacy == Constants.PRIVACY_SPECIFIC_FRIENDS) {
            prepareUiForFriendsSpecificPrivacy()
        }
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivFriendsExcept).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivSpecificFriends).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llPublic).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llFriend).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llOnlyMePrivacy).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llSpecificFriends).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llExpectFriend).setOnClickListener(this)
        // These listeners act only when a button becomes checked, so the unchecks done inside the
        // prepareUi methods do not cascade. The method's own isChecked = true re-enters it once,
        // and that call stops because setting the same state again fires no listener. Tapping a
        // radio button only changes the selection and does not return a result.
        findViewById<RadioButton>(R.id.rbPublic)
                .setOnCheckedChangeListener { _, b -> if (b) prepareUiForPublicPrivacy() }
        findViewById<RadioButton>(R.id.rbFriends)
                .setOnCheckedChangeListener { _, b -> if (b) prepareUiForFriendsPrivacy() }
        findViewById<RadioButton>(R.id.rbFriendSpecific)
                .setOnCheckedChangeListener { _, b ->  if (b)prepareUiForFriendsSpecificPrivacy() }
        findViewById<RadioButton>(R.id.rbFriendException)
                .setOnCheckedChangeListener { _, b -> if (b)prepareUiForFriendsExceptPrivacy() }
        findViewById<RadioButton>(R.id.rbOnlyMe)
                .setOnCheckedChangeListener { _, b -> if (b)prepareUiForOnlyMePrivacy() }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // Back leaves without this screen setting a result.
            R.id.btnBack -> onBackPressed()
            R.id.llPublic -> {
                prepareUiForPublicPrivacy()
                returnIntent()
            }
            R.id.llFriend -> {
                prepareUiForFriendsPrivacy()
                returnIntent()
            }
            R.id.llSpecificFriends, R.id.ivSpecificFriends -> {
                // The privacy field is set before the picker opens, so onActivityResult sends back
                // the specific-friends value alongside the chosen list.
                prepareUiForFriendsSpecificPrivacy()
                SpecificFriendsActivity.open(currActivity, REQUEST_CODE_SPECIFIC_FRIENDS)
            }
            R.id.llExpectFriend, R.id.ivFriendsExcept -> {
                // This works the same way as the specific-friends branch, but with its own request
                // code so the result can be told apart.
                prepareUiForFriendsExceptPrivacy()
                FriendsExceptActivity.open(currActivity, REQUEST_CODE_EXCEPT_FRIENDS)
            }
            R.id.llOnlyMePrivacy -> {
                prepareUiForOnlyMePrivacy()
                returnIntent()
            }
        }
    }

    /**
     * The other four buttons are unchecked by hand in each of these methods, which keeps exactly
     * one button checked after any call.
     */
    private fun prepareUiForPublicPrivacy() {
        privacy = Constants.PRIVACY_PUBLIC
        findViewById<RadioButton>(R.id.rbOnlyMe).isChecked = false
        findViewById<RadioButton>(R.id.rbFriendException).isChecked = false
        findViewById<RadioButton>(R.id.rbFriendSpecific).isChecked = false
        findViewById<RadioButton>(R.id.rbFriends).isChecked = false
        findViewById<RadioButton>(R.id.rbPublic).isChecked = true
    }

    private fun prepareUiForFriendsPrivacy() {
        privacy = Constants.PRIVACY_FRIENDS
        findViewById<RadioButton>(R.id.rbOnlyMe).isChecked = false
        findViewById<RadioButton>(R.id.rbFriendException).isChecked = false
        findViewById<RadioButton>(R.id.rbFriendSpecific).isChecked = false
        findViewById<RadioButton>(R.id.rbFriends).isChecked = true
        findViewById<RadioButton>(R.id.rbPublic).isChecked = false
    }

    private fun prepareUiForFriendsExceptPrivacy() {
        privacy = Constants.PRIVACY_FRIENDS_EXCEPT
        findViewById<RadioButton>(R.id.rbOnlyMe).isChecked = false
        findViewById<RadioButton>(R.id.rbFriendException).isChecked = true
        findViewById<RadioButton>(R.id.rbFriendSpecific).isChecked = false
        findViewById<RadioButton>(R.id.rbFriends).isChecked = false
        findViewById<RadioButton>(R.id.rbPublic).isChecked = false
    }

    private fun prepareUiForFriendsSpecificPrivacy() {
        privacy = Constants.PRIVACY_SPECIFIC_FRIENDS
        findViewById<RadioButton>(R.id.rbOnlyMe).isChecked = false
        findViewById<RadioButton>(R.id.rbFriendException).isChecked = false
        findViewById<RadioButton>(R.id.rbFriendSpecific).isChecked = true
        findViewById<RadioButton>(R.id.rbFriends).isChecked = false
        findViewById<RadioButton>(R.id.rbPublic).isChecked = false
    }

    private fun prepareUiForOnlyMePrivacy() {
        privacy = Constants.PRIVACY_ONLY_ME
        findViewById<RadioButton>(R.id.rbOnlyMe).isChecked = true
        findViewById<RadioButton>(R.id.rbFriendException).isChecked = false
        findViewById<RadioButton>(R.id.rbFriendSpecific).isChecked = false
        findViewById<RadioButton>(R.id.rbFriends).isChecked = false
        findViewById<RadioButton>(R.id.rbPublic).isChecked = false
    }

    /**
     * Only the "privacy" extra is returned here, so callers get no friend list for the three
     * simple options.
     */
    private fun returnIntent() {
        val intent = Intent()
        intent.putExtra("privacy", privacy)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * A cancelled picker, or one that returns no data, leaves this screen open with privacy still
     * set to the friend-list value, and the user can choose again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_EXCEPT_FRIENDS) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                // This expects the picker to return a serializable list under "arrSelectedFriend";
                // if that extra is missing, the non-null cast throws.
                val arrSelectedFriend = data.getSerializableExtra("arrSelectedFriend") as ArrayList<Friend>
                val intent = Intent()
                intent.putExtra("privacy", privacy)
                intent.putExtra("arrSelectedFriend", arrSelectedFriend)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        } else if (requestCode == REQUEST_CODE_SPECIFIC_FRIENDS) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                val arrSelectedFriend = data.getSerializableExtra("arrSelectedFriend") as ArrayList<Friend>
                val intent = Intent()
                intent.putExtra("privacy", privacy)
                intent.putExtra("arrSelectedFriend", arrSelectedFriend)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    companion object {
        /**
         * The caller must handle the result under its own requestCode and read "privacy", plus
         * "arrSelectedFriend" for the two friend-list options.
         */
        fun open(currActivity: Activity, privacy: String, requestCode: Int) {
            val intent = Intent(currActivity, SelectPrivacyActivity::class.java)
            intent.putExtra("privacy", privacy)
            currActivity.startActivityForResult(intent, requestCode)
        }
    }
}
