/*
 * Shows friend requests in a paged list with pull-to-refresh and lets the user accept or reject
 * each one. onCreate binds the RecyclerView adapter to the shared arrFriendRequest list and
 * fetches page 1. Scrolling near the end raises page and appends the next page to that list, while
 * onRefresh clears the list and starts again at page 1. Accepting or rejecting sends one call to
 * the server and, on a non-null answer, removes the row through updateList, which also switches
 * the empty-state view. A result returned under request code 1234 can remove a row the same way.
 */
package com.taltadex.kidzoon.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.Listeners.OnFriendRequestListener
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.adapters.FriendsRequestAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.models.FriendRequest
import com.taltadex.kidzoon.models.FriendRequestData
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.LoadMoreScrollListener
import com.taltadex.kidzoon.utils.MyApplication

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_friend_request.*

class FriendRequestActivity : LocalizeActivity(), View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener,
    OnFriendRequestListener {
    // Kept as Activity so it can serve as the context for the adapter, the network calls and
    // string lookups.
    private var currActivity: Activity = this
    // The adapter is given this same instance, so every change made here is followed by
    // notifyDataSetChanged to keep the rows in step.
    private var arrFriendRequest = ArrayList<FriendRequest>()

    private var isLoading: Boolean = false
    // Total reported by the server in the last page answer; while it is 0, before any answer,
    // onLoadMore never asks for more.
    private var totalCount = 0
    // 1-based number of the page sent with the next fetch.
    private var page = 1
    // Passed to getRxResponse; only the first load from onCreate uses true, because refresh and
    // load-more set it to false.
    private var isProgressBar: Boolean = true

    lateinit var mAdapter: FriendsRequestAdapter

    lateinit var disposable: CompositeDisposable

    companion object {
        /**
         * Starts this screen from any activity without extras.
         */
        fun open(currActivity: Activity) {
            currActivity.startActivity(
                Intent(currActivity, FriendRequestActivity::class.java)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be inflated before tvTitle and the other synthetic views are touched.
        setContentView(R.layout.activity_friend_request)
        tvTitle.text = getString(R.string.friend_request)
        // Created before the first fetch, since fetchFriendRequestList passes it to getRxResponse
        // and reading a lateinit property earlier would throw.
        disposable = CompositeDisposable()
        initRecycler()
        fetchFriendRequestList()

        setListener()
    }

    private fun setListener() {
        btnBack.setOnClickListener(this@FriendRequestActivity)
        refresh.setOnRefreshListener(this@FriendRequestActivity)
    }

    private fun initRecycler() {

        val layoutManager =
            LinearLayoutManager(currActivity)
        recycler.layoutManager = layoutManager
        mAdapter =
            FriendsRequestAdapter(currActivity, this@FriendRequestActivity, arrFriendRequest)
        recycler.adapter = mAdapter

        recycler.addOnScrollListener(object : LoadMoreScrollListener(
            layoutManager
        ) {


            // Asks for the next page only while isLoading is false and fewer rows are held than
            // totalCount, e.g. 20 rows of a total of 45 moves page from 1 to 2 and fetches again.
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView?) {
                if (!isLoading && arrFriendRequest.size < totalCount) {
                    page++
                    isProgressBar = false
                    fetchFriendRequestList()
                }

            }
        })

    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnBack -> {
                onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the CompositeDisposable handed to every getRxResponse call in this class.
        disposable.dispose()
    }


    private fun fetchFriendRequestList() {
        // The answer is handled as the page asked for, even if a refresh has reset page meanwhile.
        val requestedPage = page
        val single = AppClient.client.friendRequests(
            AppSession.deviceId,
            AppSession.deviceType,
            AppSession.locale, requestedPage
        )
        ClientResponse<BaseResponse<FriendRequestData>>().getRxResponse(
            disposable,
            single,
            currActivity,
            null,
            isProgressBar,
            object : APIResponse<BaseResponse<FriendRequestData>> {

                @SuppressLint("SetTextI18n")
                override fun onResponse(response: BaseResponse<FriendRequestData>?) {
                    if (response != null) {
                        try {
                            val data = response.data
                            // A first-page answer ends the pull-to-refresh spinner, and a later
                            // page hides the load_more footer instead.
                            if (requestedPage == 1) {
                                refresh.isRefreshing = false
                            } else {
                                load_more.visibility = View.GONE
                            }
                            isLoading = false
                            val arrFriendRequestData = data.data
                            // Refreshed on every answer so the check in onLoadMore uses the latest
                            // server total.
                            totalCount = data.total
                            if (arrFriendRequestData != null && arrFriendRequestData.isNotEmpty()) {
                                // A first page replaces any rows still held instead of appending
                                // after them.
                                if (requestedPage == 1)
                                    arrFriendRequest.clear()

                                arrFriendRequest.addAll(arrFriendRequestData)
                                mAdapter.notifyDataSetChanged()
                                ll_empty.visibility = View.GONE
                            } else if (arrFriendRequest.isEmpty()) {
                                // An empty later page leaves the rows held on screen.
                                ll_empty.visibility = View.VISIBLE
                                ivNoImage.setImageResource(R.drawable.friend_request_placeholder)
                                tvNomsg.text =
                                    currActivity.getString(R.string.no_request_found)

                            }
                        } catch (e: Exception) {
                            // Any exception in handling is printed and swallowed, so steps after
                            // the failing one are skipped.
                            e.printStackTrace()
                        }
                    }
                }
            })
    }


    // Clears the rows at once so the list is empty while page 1 reloads, and resets page so later
    // load-more calls count again from 2.
    override fun onRefresh() {
        arrFriendRequest.clear()
        mAdapter.notifyDataSetChanged()
        page = 1
        isProgressBar = false
        fetchFriendRequestList()
    }

    override fun onAcceptRequest(friendRequest: FriendRequest) {
        acceptRequest(friendRequest)
    }

    override fun onRejectRequest(friendRequest: FriendRequest) {
        rejectRequest(friendRequest)
    }


    // remove drops the first element equal to friendRequest; if none matches, the list is
    // unchanged, but the adapter is still notified and the empty state checked again.
    private fun updateList(friendRequest: FriendRequest) {

        arrFriendRequest.remove(friendRequest)
        mAdapter.notifyDataSetChanged()
        if (arrFriendRequest.isEmpty()) {
            ll_empty.visibility = View.VISIBLE
            ivNoImage.setImageResource(R.drawable.friend_request_placeholder)
            tvNomsg.text = currActivity.getString(R.string.no_request_found)
        } else {
            ll_empty.visibility = View.GONE
        }
    }

    // Same call pattern as the fetch, but always with the progress bar shown and with the request
    // id as the only changing argument.
    private fun acceptRequest(friendRequest: FriendRequest) {
        val single = AppClient.client.acceptRequest(
            AppSession.deviceId,
            AppSession.deviceType,
            AppSession.locale, friendRequest.id
        )
        ClientResponse<BaseResponse<Blank>>().getRxResponse(
            disposable,
            single,
            currActivity,
            null,
            true,
            object : APIResponse<BaseResponse<Blank>> {

                @SuppressLint("SetTextI18n")
                override fun onResponse(response: BaseResponse<Blank>?) {
                    if (response != null) {
                        try {
                            // The row is removed before the stored user details are touched, so it
                            // disappears even if saving those details later throws.
                            updateList(friendRequest)
                            val userObj = AppPreferences.getInstance(MyApplication.appContext)
                                .userDetails
                            val objData = userObj?.data
                            // Raises the stored friend count by one, e.g. 5 becomes 6, and skips
                            // this when the stored details hold no data.
                            objData?.let {
                                objData.friends = objData.friends + 1
                            }
                            userObj?.data = objData
                            AppPreferences.getInstance(MyApplication.appContext).saveUserDetails(
                                userObj!!
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
    }

    // Unlike acceptRequest, a successful rejection only removes the row and leaves the stored user
    // details untouched.
    private fun rejectRequest(friendRequest: FriendRequest) {
        val single = AppClient.client.rejectRequest(
            AppSession.deviceId,
            AppSession.deviceType,
            AppSession.locale, friendRequest.id
        )
        ClientResponse<BaseResponse<Blank>>().getRxResponse(
            disposable,
            single,
            currActivity,
            null,
            true,
            object : APIResponse<BaseResponse<Blank>> {

                @SuppressLint("SetTextI18n")
                override fun onResponse(response: BaseResponse<Blank>?) {
                    if (response != null) {
                        try {
                            updateList(friendRequest)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })

    }


    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 1234 that carry data and RESULT_OK are handled; the extras
        // doSomeAction, which defaults to false, and id, which defaults to 0, decide whether a row
        // is removed.
        if (requestCode == 1234) {
            if (data != null) {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        val doSomeAction = data.getBooleanExtra("doSomeAction", false)
                        val id = data.getIntExtra("id", 0)
                        if (doSomeAction) {
                            // Exactly one request must match the returned id
                            val friendRequest = arrFriendRequest.single { it.id == id }
                            updateList(friendRequest)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }

    }


}
