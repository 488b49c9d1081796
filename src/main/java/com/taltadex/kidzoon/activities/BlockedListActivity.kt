/*
 * Shows a list of blocked users with pull-to-refresh and lets each one be unblocked. onCreate
 * builds the recycler, requests the list, then wires listeners. A non-empty response fills a list
 * shared with the adapter, and an empty one shows a placeholder. Unblocking a row sends a request,
 * and once a non-null response arrives it removes that entry and shows the placeholder when none
 * remain. Every request receives the same CompositeDisposable, which onDestroy disposes.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.taltadex.kidzoon.Listeners.OnUnblockListener
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.adapters.BlockedAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.models.Block
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_blocked_list.*

class BlockedListActivity : LocalizeActivity(), View.OnClickListener,
        OnUnblockListener, SwipeRefreshLayout.OnRefreshListener {

    private val currActivity: Activity = this@BlockedListActivity

    // This same list object is handed to the adapter, so every change here is followed by
    // notifyDataSetChanged.
    private var arrBlockedUser: ArrayList<Block> = arrayListOf()
    private lateinit var blockedAdapter: BlockedAdapter

    // Must be created before any request is made, because each call passes it to getRxResponse.
    lateinit var disposable: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked_list)
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.blocked_users)

        disposable = CompositeDisposable()

        // Must run before fetchBlockedList, since the response handler uses the lateinit
        // blockedAdapter.
        initRecycler()
        fetchBlockedList()
        setListener()
    }

    private fun setListener() {
        refresh.setOnRefreshListener(this)
        btnBack.setOnClickListener(this@BlockedListActivity)
    }

    private fun initRecycler() {
        val layoutManager = LinearLayoutManager(currActivity)
        recycler.layoutManager = layoutManager
        blockedAdapter = BlockedAdapter(currActivity, this, arrBlockedUser)
        recycler.adapter = blockedAdapter
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    private fun fetchBlockedList() {
        val apiService = AppClient.client
        val call = apiService.getBlockedUsers(AppSession.deviceId, AppSession.deviceType,
                AppSession.locale)
        val clientResponse = ClientResponse<BaseResponse<ArrayList<Block>>>()
        clientResponse.getRxResponse(disposable, call, currActivity, null, true, object : APIResponse<BaseResponse<ArrayList<Block>>> {
            override fun onResponse(response: BaseResponse<ArrayList<Block>>?) {
                // A null response is ignored, so the list and views stay as they were.
                if (response != null) {
                    try {
                        val data: ArrayList<Block> = response.data
                        // Runs for both empty and non-empty results, so the spinner stops either
                        // way.
                        refresh.setRefreshing(false)
                        if (!data.isEmpty()) {
                            recycler.visibility = View.VISIBLE
                            ll_empty.visibility = View.GONE
                            // Appends to whatever the list already holds rather than replacing it.
                            arrBlockedUser.addAll(data)
                            blockedAdapter.notifyDataSetChanged()
                        } else {
                            recycler.visibility = View.GONE
                            ll_empty.visibility = View.VISIBLE
                            ivNoImage.setImageResource(R.drawable.no_block_user)
                            tvNomsg.text = getString(R.string.there_is_no_blocked_user)
                        }
                    } catch (e: Exception) {
                        // Any exception while applying the response is only printed, and the views
                        // keep their current state.
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    override fun onClick(v: View?) {
        // The !! throws if a null view is passed.
        when (v!!.id) {
            R.id.btnBack -> {
                onBackPressed()
            }
        }
    }

    // This activity is given to the adapter as its OnUnblockListener at construction.
    override fun onUnblockFriend(block: Block) {
        unblockUser(block)
    }

    private fun unblockUser(block: Block) {
        val apiService = AppClient.client
        // The server is sent blocked_user_id, not the Block object itself.
        val call: Single<BaseResponse<Blank>> = apiService.getUnblockUser(AppSession.deviceId, AppSession.deviceType,
                AppSession.locale, block.blocked_user_id)
        val clientResponse = ClientResponse<BaseResponse<Blank>>()
        clientResponse.getRxResponse(disposable, call, currActivity, null, true, object : APIResponse<BaseResponse<Blank>> {
            override fun onResponse(response: BaseResponse<Blank>?) {
                if (response != null) {
                    try {
                        // The row is removed only after a non-null response, not before the
                        // request completes.
                        updateList(block)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun updateList(block: Block) {
        // Removal relies on Block equality; if no entry matches, the list is unchanged. For
        // example, 2 entries minus 1 keeps the placeholder hidden, and 1 minus 1 shows it.
        arrBlockedUser.remove(block)
        blockedAdapter.notifyDataSetChanged()
        if (arrBlockedUser.isEmpty()) {
            ll_empty.visibility = View.VISIBLE
            ivNoImage.setImageResource(R.drawable.no_block_user)
            tvNomsg.text = currActivity.getString(R.string.there_is_no_blocked_user)
        } else {
            ll_empty.visibility = View.GONE
        }
    }

    override fun onRefresh() {
        // Pull-to-refresh only hides the spinner; no new request is made.
        refresh.setRefreshing(false)
    }

    companion object {
        fun open(currActivity: Activity) {
            // Starts the screen without extras, so all inputs come from AppSession.
            val blockListIntent = Intent(currActivity, BlockedListActivity::class.java)
            currActivity.startActivity(blockListIntent)
        }
    }
}
