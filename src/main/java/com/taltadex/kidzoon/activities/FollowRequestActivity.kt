/*
 * Loads follow requests a page at a time into arrFollowRequest, which the adapter shows. The first
 * load runs with a progress dialog, the scroll listener asks for the next page, and
 * pull-to-refresh starts over at page 1, all through fetchFollowRequests. page, isLoading and
 * hasMore are shared by these paths: isLoading blocks a second page request while one is in
 * flight, and hasMore stops paging once a page comes back empty. Accepting or rejecting a request
 * removes it from the list once the server answers.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.adapters.FollowRequestAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.models.FollowRequest
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.LoadMoreScrollListener

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_friend_request.*

/**
 * The users waiting to follow the signed-in user's private account, page by page; each can be
 * accepted or rejected.
 */
class FollowRequestActivity : LocalizeActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private val currActivity: Activity = this
    // Shared with the adapter, so it is changed in place and followed by notifyDataSetChanged,
    // never replaced.
    private var arrFollowRequest = ArrayList<FollowRequest>()
    private var page = 1
    private var isLoading = false
    private var hasMore = true
    lateinit var mAdapter: FollowRequestAdapter
    lateinit var disposable: CompositeDisposable

    companion object {
        fun open(currActivity: Activity) {
            currActivity.startActivity(Intent(currActivity, FollowRequestActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend_request)
        tvTitle.text = getString(R.string.drawer_follow_requests)
        disposable = CompositeDisposable()
        val layoutManager = LinearLayoutManager(currActivity)
        recycler.layoutManager = layoutManager
        mAdapter = FollowRequestAdapter(currActivity, arrFollowRequest)
        recycler.adapter = mAdapter
        recycler.addOnScrollListener(object : LoadMoreScrollListener(layoutManager) {
            // pages and totalItemsCount are ignored; this screen's own page counter decides what
            // to fetch.
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {
                if (!isLoading && hasMore) {
                    // Raised before the call, so the response handler sees the page it asked for;
                    // from page 2, for example, a scroll fetches page 3.
                    page++
                    load_more.visibility = View.VISIBLE
                    fetchFollowRequests(false)
                }
            }
        })
        btnBack.setOnClickListener(this)
        refresh.setOnRefreshListener(this)
        fetchFollowRequests(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnBack -> onBackPressed()
        }
    }

    override fun onRefresh() {
        // hasMore is not reset here, but the page-1 response sets it again from its own size.
        page = 1
        fetchFollowRequests(false)
    }

    private fun fetchFollowRequests(showProgress: Boolean) {
        // Cleared only inside onResponse.
        isLoading = true
        val single = AppClient.client.followRequests(AppSession.deviceId, AppSession.deviceType, AppSession.locale, page)
        ClientResponse<BaseResponse<ArrayList<FollowRequest>>>().getRxResponse(disposable, single, currActivity, null, showProgress,
            object : APIResponse<BaseResponse<ArrayList<FollowRequest>>> {
                override fun onResponse(response: BaseResponse<ArrayList<FollowRequest>>?) {
                    isLoading = false
                    refresh.isRefreshing = false
                    load_more.visibility = View.GONE
                    if (response != null) {
                        // Page 1 replaces the list; an empty page means there is no more.
                        if (page == 1) arrFollowRequest.clear()
                        // For example, page 3 returning no rows sets hasMore false, and later
                        // scrolls request nothing until a refresh brings back a non-empty page 1.
                        hasMore = response.data.isNotEmpty()
                        arrFollowRequest.addAll(response.data)
                        mAdapter.notifyDataSetChanged()
                        showEmpty()
                    }
                }
            })
    }

    private fun showEmpty() {
        // Checked after every change, so the placeholder also appears when the last request is
        // answered.
        if (arrFollowRequest.isEmpty()) {
            ll_empty.visibility = View.VISIBLE
            ivNoImage.setImageResource(R.drawable.friend_request_placeholder)
            tvNomsg.text = getString(R.string.no_request_found)
        } else {
            ll_empty.visibility = View.GONE
        }
    }

    fun onAcceptRequest(followRequest: FollowRequest) {
        answerRequest(followRequest, AppClient.client.acceptFollowRequest(AppSession.deviceId, AppSession.deviceType, AppSession.locale, followRequest.id))
    }

    fun onRejectRequest(followRequest: FollowRequest) {
        answerRequest(followRequest, AppClient.client.rejectFollowRequest(AppSession.deviceId, AppSession.deviceType, AppSession.locale, followRequest.id))
    }

    // Shared by accept and reject: each passes its own request call, and both run with a progress
    // dialog.
    private fun answerRequest(followRequest: FollowRequest, single: Single<BaseResponse<Blank>>) {
        ClientResponse<BaseResponse<Blank>>().getRxResponse(disposable, single, currActivity, null, true,
            object : APIResponse<BaseResponse<Blank>> {
                override fun onResponse(response: BaseResponse<Blank>?) {
                    if (response != null) {
                        // Removes the first element equal to followRequest, and only after the
                        // server accepted the answer; a failed call leaves the row in place.
                        arrFollowRequest.remove(followRequest)
                        mAdapter.notifyDataSetChanged()
                        showEmpty()
                    }
                }
            })
    }
}
