/*
 * Shows a server-fed, searchable list of the user's friends and a second list of friends the user
 * has picked, then returns the picked list to the caller as the activity result. onCreate loads
 * the stored user, wires the listeners and both adapters, and then fetches the first page. Typing
 * updates query, and a delayed callback either re-fetches or clears the list. Both adapters report
 * taps back through onFriendAdd and onFriendRemove, which keep arrSelectedFriends and the rows'
 * isSelected flags in step. Done packs arrSelectedFriends into the result intent, and onDestroy
 * disposes any network subscriptions still held.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.Listeners.OnFriendSelectedListener
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.adapters.FriendsExceptAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.models.FriendData
import com.taltadex.kidzoon.models.User
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.MyApplication

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_friends_except.*

class FriendsExceptActivity : LocalizeActivity(), View.OnClickListener, OnFriendSelectedListener {
    private var user: User? = null
    private var currActivity: Activity = this@FriendsExceptActivity
    // Backs mAdapter and is mutated in place, so every change must be followed by
    // notifyDataSetChanged for the list to update.
    var arrFriends = ArrayList<Friend>()
    // Sent with each search request. When it is 1, a non-empty response replaces arrFriends; any
    // other value appends the response to it.
    private var page: Int = 1
    // Collects the subscriptions made by getRxResponse so that onDestroy can dispose them
    // together.
    lateinit var disposable: CompositeDisposable
    private var totalCount: Int = 0
    private var isLoading: Boolean = false
    lateinit var mAdapter: FriendsExceptAdapter
    var query: String = ""
    private var isProgressBar: Boolean = true
    // Filled only through onFriendAdd and onFriendRemove, and returned under the key
    // "arrSelectedFriend" when Done is tapped.
    private var arrSelectedFriends: ArrayList<Friend> = arrayListOf()
    lateinit var mAdapterSelected: FriendsExceptAdapter

    companion object {
        /**
         * The caller receives the selection in onActivityResult under this requestCode. The
         * launching intent carries no extras.
         */
        fun open(currActivity: Activity, requestCode: Int) {
            currActivity.startActivityForResult(
                Intent(currActivity, FriendsExceptActivity::class.java),
                requestCode
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friends_except)
        // Must be read before fetchFriendsList, because the request uses the user's id. A null
        // user or id throws at the !! in fetchFriendsList.
        user = AppPreferences.getInstance(MyApplication.appContext).userDetails
        disposable = CompositeDisposable()
        setListener()
        initializer()
        // Must run before any response handler or delayed search callback touches the lateinit
        // mAdapter.
        initRecycler()
        fetchFriendsList()


    }

    private fun initializer() {
        tvTitle.text = getString(R.string.friends_except)
        tvDone.visibility = View.VISIBLE
    }

    private fun initRecycler() {
        arrFriends.clear()
        rvFriends.layoutManager = LinearLayoutManager(currActivity)
        // Both adapters take this activity as their OnFriendSelectedListener, so taps in either
        // list call onFriendAdd or onFriendRemove.
        mAdapter = FriendsExceptAdapter(currActivity, this, arrFriends)
        rvFriends.adapter = mAdapter

        rvSelectedUser.layoutManager = LinearLayoutManager(currActivity)
        mAdapterSelected = FriendsExceptAdapter(currActivity, this, arrSelectedFriends)
        rvSelectedUser.adapter = mAdapterSelected
    }

    private fun setListener() {
        btnBack.setOnClickListener(this)
        tvDone.setOnClickListener(this)
        ivSearch.setOnClickListener(this)
        etSearch.addTextChangedListener(textWatcher)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {

            R.id.btnBack -> {
                onBackPressed()
            }
            R.id.tvDone -> {
                val intent = Intent()
                // The ArrayList goes through the Serializable overload of putExtra, so the caller
                // reads it back with getSerializableExtra.
                intent.putExtra("arrSelectedFriend", arrSelectedFriends)
                setResult(RESULT_OK, intent)
                finish()
            }
        }

    }


    internal fun fetchFriendsList() {
        val apiService = AppClient.client

        // Each call sends the device fields from AppSession, the user id, and the current values
        // of query and page.
        val single: Single<BaseResponse<FriendData>> =
            apiService.searchFriends(
                AppSession.deviceId,
                AppSession.deviceType,
                AppSession.locale,
                user?.data?.id!!,
                query,
                page
            )

        ClientResponse<BaseResponse<FriendData>>().getRxResponse(disposable,
            single,
            currActivity,
            null,
            false,
            object : APIResponse<BaseResponse<FriendData>> {
                override fun onResponse(response: BaseResponse<FriendData>?) {
                    if (response != null) {
                        try {
                            // If data or total is null, the !! throws inside this try. The
                            // exception is only printed, and the list and isLoading stay as they
                            // were.
                            val friendData = response.data!!
                            isLoading = false
                            val listFriends: List<Friend>? = friendData.data
                            totalCount = friendData.total!!
                            if (listFriends != null && listFriends.isNotEmpty()) {
                                // For example, a first-page response with 20 friends clears the
                                // old rows and then shows those 20. A later page would add its
                                // rows below the existing ones.
                                if (page == 1) {
                                    arrFriends.clear()
                                }
                                arrFriends.addAll(listFriends)
                                mAdapter.notifyDataSetChanged()
                                ll_empty.visibility = View.GONE
                            } else {
                                // A null or empty result shows the empty view with the no-follower
                                // message and clears any rows already shown.
                                ll_empty.visibility = View.VISIBLE
                                arrFriends.clear()   //used to clear arraylist.
                                mAdapter.notifyDataSetChanged()
                                tvNomsgVD.text = currActivity.getString(R.string.no_follower_found)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                }
            })

    }

    // Each edit schedules its own callback one second later. Each callback reads query when it
    // runs, not when it was posted. So typing "ab" quickly runs two fetches, both for "ab".
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Search only once the text has stayed the same for a second
            if (s.hashCode() == etSearch.text.hashCode()) {
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        // An empty query clears the list locally and makes no request.
                        if (query.isNotEmpty()) {
                            fetchFriendsList()
                        } else {

                            arrFriends.clear()
                            mAdapter.notifyDataSetChanged()

                        }

                    }

                }, 1000)
            }

        }

        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
            // Runs before afterTextChanged for the same edit, so the delayed callback always sees
            // an up-to-date query.
            query = s.toString()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops in-flight requests started through getRxResponse. Handler callbacks that
        // are already posted are not removed.
        disposable.dispose()
    }


    override fun onFriendAdd(friend: Friend) {
        // Appends the friend with no check for duplicates, and reveals the selected-friends
        // header.
        arrSelectedFriends.add(friend)
        mAdapterSelected.notifyDataSetChanged()
        tvSelectedFriend.visibility = View.VISIBLE
    }

    override fun onFriendRemove(friend: Friend) {
        // remove matches on Friend equality. The matching rows in arrFriends are then found by id
        // and unmarked, so they show as unselected again.
        arrSelectedFriends.remove(friend)
        mAdapterSelected.notifyDataSetChanged()
        arrFriends.filter { it.id == friend.id }.forEach {
            it.isSelected = false
        }

        mAdapter.notifyDataSetChanged()

        // The header is hidden only once the last selected friend has been removed.
        if (arrSelectedFriends.isEmpty()) {
            tvSelectedFriend.visibility = View.GONE
        }


    }


}
