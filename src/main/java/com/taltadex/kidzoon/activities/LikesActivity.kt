/*
 * Shows the users who liked one post, fetched in a single request with no paging. Each answer
 * replaces the adapter's rows through setFilter and toggles the empty placeholder. The first load
 * shows a progress dialog, and pull-to-refresh reloads without one.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.adapters.SearchAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_likes.*

/**
 * The users who liked a post; a row opens that user's profile.
 */
class LikesActivity : LocalizeActivity(), View.OnClickListener {

    private val currActivity: Activity = this
    // Disposed in onDestroy, which ends the calls added to it.
    lateinit var disposable: CompositeDisposable
    lateinit var mAdapter: SearchAdapter
    // Taken from the post_id extra, 0 when missing, and sent to the server as a string.
    private var postId = 0

    companion object {
        fun open(currActivity: Activity, postId: Int) {
            currActivity.startActivity(Intent(currActivity, LikesActivity::class.java).putExtra("post_id", postId))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_likes)
        tvTitle.text = getString(R.string.likes)
        disposable = CompositeDisposable()
        postId = intent.getIntExtra("post_id", 0)
        recycler.layoutManager = LinearLayoutManager(currActivity)
        // Starts empty; fetchLikes fills it.
        mAdapter = SearchAdapter(currActivity, ArrayList(), "")
        recycler.adapter = mAdapter
        btnBack.setOnClickListener(this)
        refresh.setOnRefreshListener { fetchLikes(false) }
        fetchLikes(true)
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

    // showProgress is true only for the first load from onCreate.
    private fun fetchLikes(showProgress: Boolean) {
        val single = AppClient.client.postLikes(AppSession.deviceId, AppSession.deviceType, AppSession.locale, postId.toString())
        ClientResponse<BaseResponse<ArrayList<Friend>>>().getRxResponse(disposable, single, currActivity, null, showProgress,
            object : APIResponse<BaseResponse<ArrayList<Friend>>> {
                override fun onResponse(response: BaseResponse<ArrayList<Friend>>?) {
                    // Cleared before the null check, so a failed call also stops the spinner while
                    // the old rows stay.
                    refresh.isRefreshing = false
                    if (response != null) {
                        // The whole list is replaced each time, so a refresh never duplicates
                        // rows.
                        mAdapter.setFilter(response.data, "")
                        // An empty answer still clears the rows above before the placeholder
                        // shows.
                        if (response.data.isEmpty()) {
                            ll_empty.visibility = View.VISIBLE
                            ivNoImage.setImageResource(R.drawable.no_friends)
                            tvNomsg.text = getString(R.string.no_likes_found)
                        } else {
                            ll_empty.visibility = View.GONE
                        }
                    }
                }
            })
    }
}
