/*
 * Lets the user pick friends from a server-backed list and hands the chosen ones back to the
 * screen that started it. open starts it for a result, and onCreate wires the views, builds two
 * lists with the same adapter type and loads the first page of friends. The adapters report taps
 * to onFriendAdd and onFriendRemove, which keep arrSelectedFriends and the selection flags in
 * arrFriends in step. Tapping Done returns the selected list with RESULT_OK, while Back leaves
 * without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.Listeners.OnFriendSelectedListener
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.adapters.SpecificFriendsAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.models.FriendData
import com.taltadex.kidzoon.models.User
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.MyApplication
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_specific_friends.*
import java.util.ArrayList

class SpecificFriendsActivity : LocalizeActivity(), View.OnClickListener,
    OnFriendSelectedListener {


    companion object {
        /**
         * The caller must check this requestCode in its onActivityResult to read the
         * arrSelectedFriend extra.
         */
        fun open(currActivity: Activity, requestCode: Int) {
            currActivity.startActivityForResult(
                Intent(currActivity, SpecificFriendsActivity::class.java), requestCode
            )
        }
    }

    private var currActivity: Activity = this
    private var arrFriends: ArrayList<Friend> = ArrayList()
    /**
     * Friends chosen so far; shown in rvSelectedUser and returned on Done.
     */
    private var arrSelectedFriends: ArrayList<Friend> = ArrayList()
    lateinit var disposable: CompositeDisposable
    private var user: User? = null
    /**
     * Request parameters for searchFriends; page 1 makes the response replace arrFriends instead
     * of appending to it.
     */
    private var page: Int = 1
    private var query: String = ""
    private var totalCount: Int = 0
    private var isLoading: Boolean = false
    private var isProgressBar = true
    lateinit var mAdapter: SpecificFriendsAdapter
    lateinit var mAdapterSelected:SpecificFriendsAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_specific_friends)
        user = AppPreferences.getInstance(MyApplication.getAppContext())
            .userDetails

        // Created before fetchFriendsList adds its request to it; onDestroy disposes it so a late
        // response is dropped.
        disposable = CompositeDisposable()
        setListener()
        initializer()
        // Must run before fetchFriendsList, because the response handler notifies mAdapter, which
        // is lateinit.
        initRecycler()
        fetchFriendsList()

    }

    private fun initializer() {
        tvTitle.text = getString((R.string.specific_friends))
        tvDone.visibility = View.VISIBLE
    }

    private fun initRecycler() {
        arrFriends.clear()
        val mLayoutManager = LinearLayoutManager(currActivity)
        recyclerFriends.layoutManager = mLayoutManager
        mAdapter = SpecificFriendsAdapter(currActivity, this, arrFriends)
        recyclerFriends.adapter = mAdapter

        val mLayoutManager1 = LinearLayoutManager(currActivity)
        rvSelectedUser.layoutManager = mLayoutManager1
        mAdapterSelected = SpecificFriendsAdapter(currActivity, this, arrSelectedFriends)
        rvSelectedUser.adapter = mAdapterSelected
    }


    private fun setListener() {
        btnBack.setOnClickListener(this)
        tvDone.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnBack -> onBackPressed()

            // The caller reads the selection under the key arrSelectedFriend.
            R.id.tvDone -> {
                val intent = Intent()
                intent.putExtra(
                    "arrSelectedFriend", arrSelectedFriends
                )
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    override fun onFriendAdd(friend: Friend) {
        // Appends without checking for an existing entry, and shows the heading once the list has
        // an item.
        arrSelectedFriends.add(friend)
        mAdapterSelected.notifyDataSetChanged()
        tvSelectedSpecificFriend.visibility = View.VISIBLE
    }

    override fun onFriendRemove(friend: Friend) {
        // remove drops the first element equal to friend by Friend's equals, while the next step
        // matches arrFriends entries by id only.
        arrSelectedFriends.remove(friend)
        mAdapterSelected.notifyDataSetChanged()
        // Clearing isSelected on every entry with this id lets the main list show the friend as
        // unselected again.
        arrFriends.filter { it.id == friend.id }.forEach { it.isSelected = false }
        mAdapter.notifyDataSetChanged()


        // The heading hides again only when the last selected friend is removed.
        if (arrSelectedFriends.isEmpty()) {
            tvSelectedSpecificFriend.visibility = View.GONE
        }

    }

    private fun fetchFriendsList() {
        val apiClient = AppClient.client
        // user?.data?.id!! throws when no user details are saved, so this screen needs a logged-in
        // user.
        val responseObserver = apiClient.searchFriends(
            AppSession.getDeviceId(),
            AppSession.getDeviceType(),
            AppSession.getLocale(),
            user?.data?.id!!,
            query,
            page
        )

        val clientResponse = ClientResponse<BaseResponse<FriendData>>()
        clientResponse.getRxResponse(
            disposable,
            responseObserver,
            currActivity,
            null,
            false,
            object : APIResponse<BaseResponse<FriendData>> {
                override fun onResponse(response: BaseResponse<FriendData>?) {
                    if (response != null) {
                        try {

                            val data = response.data

                            // The load-more indicator is hidden only for pages after the first.
                            if (page != 1) {
                                load_more.visibility = View.GONE
                            }
                            isLoading = false

                            val friends: List<Friend>? =
                                response.data.data
                            // A null total throws here; the catch then leaves arrFriends
                            // unchanged, though isLoading is already false.
                            totalCount = data.total!!
                            if (!friends.isNullOrEmpty()) {
                                // Page 1 replaces the list and later pages append: 20 friends on
                                // page 1, then 20 on page 2, leave 40.
                                if (page ==1) {
                                    arrFriends.clear()
                                }
                                arrFriends.addAll(friends)

                                mAdapter.notifyDataSetChanged()
                            } else {
                                // An empty or null page clears the whole list, whatever the page
                                // number.
                                arrFriends.clear()
                                mAdapter.notifyDataSetChanged()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        disposable.dispose()
    }
}
