/*
 * Shows the device's notifications in a list that is filled from the Room cache first and then
 * kept in step with the server. onCreate asks NotificationMethods.all for cached rows, and
 * onGetNotifications copies them into arrNotification, which the adapter shares, and then calls
 * the API. Fetched pages are written to the database through insertNotification rather than added
 * to the list here. Scrolling to the last item and pull-to-refresh both reuse
 * fetchNotificationList, steered by the createdAt and orderBy fields, and a swipe button removes
 * an item from the adapter, the server and the cache.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.DbMethods.NotificationMethods
import com.taltadex.kidzoon.Room.Listeners.NotificationListeners
import com.taltadex.kidzoon.adapters.NotificationAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.models.NotificationData
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.MyApplication
import com.taltadex.kidzoon.utils.SwipeHelper

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_notification.*

class NotificationActivity : LocalizeActivity(), View.OnClickListener,
    NotificationListeners, SwipeRefreshLayout.OnRefreshListener {

    private val currActivity: Activity = this


    // Same list instance the adapter receives in initRecycler, so it is cleared and refilled in
    // place rather than replaced.
    var arrNotification = ArrayList<NotificationData>()
    lateinit var notificationAdapter: NotificationAdapter

    private val currContext = MyApplication.appContext
    // orderBy and createdAt form the cursor sent with every list request; each caller sets both
    // just before fetchNotificationList.
    private var orderBy = "oldest"
    // Passed to getRxResponse as its progress flag; it starts true, so only a fetch made before
    // any cached rows arrived runs with it set.
    private var isProgressBar = true
    private var createdAt: String? = null

    lateinit var disposable: CompositeDisposable
    // Stays true until the first server response is bound; it decides whether the empty-state view
    // may be shown and whether load_more appears.
    private var isFirstTime = true
    private var db = AppDatabase.getAppDataBase(MyApplication.appContext)
    // Gate for scroll paging: cleared when an older page is requested and set again only when a
    // non-empty page comes back, so an empty page stops further paging.
    private var isScrolling = true
    private var pos = 0

    companion object {
        fun open(currActivity: Activity){
            currActivity.startActivity(Intent(currActivity,NotificationActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        // Must be created before NotificationMethods.all and any fetch, since both are handed this
        // lateinit field; onDestroy disposes it.
        disposable = CompositeDisposable()
        setListener()
        initRecycler()
        tvTitle.text = getString(R.string.notifications)
        NotificationMethods.all(disposable, db!!, this)
    }

    // With cached rows the list is redrawn, and the server is asked only while isFirstTime is
    // still set; with no rows the server is asked on every call.
    override fun onGetNotifications(list: List<NotificationData>?) {
        if (!list.isNullOrEmpty()){
            arrNotification.clear()
            arrNotification.addAll(list)
            notificationAdapter.notifyDataSetChanged()
            isProgressBar = false
            if (isFirstTime)
                fetchNotificationList()
        }else {
            fetchNotificationList()
        }
    }

    private fun initRecycler(){
        val layoutManager = LinearLayoutManager(currActivity)
        recycler.layoutManager = layoutManager
        notificationAdapter = NotificationAdapter(currActivity, arrNotification)
        recycler.adapter = notificationAdapter
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 0) {
                    Log.d("SCROLL", "DOWN")
                    // Example: with 20 loaded items, seeing index 19 while scrolling down matches
                    // size - 1 and triggers the next page; an upward scroll never does.
                    val itemPosition = layoutManager.findLastVisibleItemPosition()
                    Log.e("itemPosition", "$itemPosition")
                    if (itemPosition != RecyclerView.NO_POSITION) {
                        // Reached the last loaded item: load older notifications once
                        if (itemPosition == arrNotification.size - 1) {
                            val data = arrNotification[itemPosition]
                            createdAt = data.createdAt
                            orderBy = "oldest"
                            if (isScrolling) {
                                isProgressBar = false
                                fetchNotificationList()
                                // Cleared after the call so repeated onScrolled events while the
                                // last item stays visible start no more requests.
                                isScrolling = false
                            }
                        }
                    }
                } else {
                    Log.d("SCROLL", "UP")
                }
            }
        })

        val helper: SwipeHelper = object : SwipeHelper(this, recycler) {
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder,
                                                   underlayButtons: MutableList<UnderlayButton>) {
                // The click gives the adapter position; the item is read before removeItemAtPos so
                // its id is still at hand for the server and Room deletes, and id!! throws if it
                // has none.
                underlayButtons.add(UnderlayButton(
                    getString(R.string.delete), 0, Color.parseColor("#FF3C30"),
                    UnderlayButtonClickListener { pos ->
                        val data = arrNotification[pos]
                        notificationAdapter.removeItemAtPos(pos)
                        deleteNotification(data.id!!)
                        NotificationMethods.delete(db!!, data.id!!)
                        notificationAdapter.notifyDataSetChanged()
                    }
                ))
            }
        }
    }

    private fun setListener() {
        btnBack.setOnClickListener(this)
        refresh.setOnRefreshListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnBack -> onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    private fun fetchNotificationList() {
        val responseList = AppClient.client.notificationList(
            AppSession.deviceId,
            AppSession.deviceType,
            AppSession.locale,
            createdAt,
            orderBy
        )
        // The first request leaves load_more hidden; later ones show it until bindNotificationData
        // hides it.
        if (!isFirstTime)
            load_more.visibility = View.VISIBLE
        ClientResponse<BaseResponse<List<NotificationData>>>().getRxResponse(disposable, responseList, currActivity, null, isProgressBar, object :
            APIResponse<BaseResponse<List<NotificationData>>> {
            override fun onResponse(response: BaseResponse<List<NotificationData>>?) {
                // A null response skips binding, so the refresh spinner and load_more are not
                // reset here.
                if (response != null) {
                    bindNotificationData(response.data)
                }
            }

        })
    }

    // Stops the refresh spinner and hides load_more, then stores any non-empty page in the
    // database and re-enables scroll paging. Only an empty first response switches to the
    // empty-state view; an empty later page leaves isScrolling as it was.
    private fun bindNotificationData(list: List<NotificationData>?) {
        refresh.isRefreshing = false
        load_more.visibility = View.GONE
        if (isFirstTime) {
            isFirstTime = false
            if (!list.isNullOrEmpty()) {
                NotificationMethods.insertNotification(db!!, list)
                isScrolling = true
            } else {
                recycler.visibility = View.GONE
                ll_empty.visibility = View.VISIBLE
                ivNoImage.setImageResource(R.drawable.no_notification)
                tvNomsg.text = getString(R.string.no_data_found)
            }
        }else{
         if (!list.isNullOrEmpty()) {
             isScrolling = true
             NotificationMethods.insertNotification(db!!, list)
         }
        }
    }

    override fun onRefresh() {
        fetchNewNotification()
    }

    // Refresh uses the first item, index 0, as the cursor with "newest"; with nothing loaded there
    // is no cursor, so the spinner is just stopped.
    private fun fetchNewNotification(){
        if (arrNotification.isNotEmpty()) {
            createdAt = arrNotification[0].createdAt
            isProgressBar = false
            orderBy = "newest"
            fetchNotificationList()
        }else{
            refresh.isRefreshing = false
        }
    }

    // Sends the delete request with the progress flag set; its response is ignored, and the local
    // removal in the swipe handler does not wait for it.
    fun deleteNotification(notificationID: Int) {
        val responseList = AppClient.client.deleteNotification(
            AppSession.deviceId,
            AppSession.deviceType,
            AppSession.locale,
            notificationID
        )
        ClientResponse<BaseResponse<Blank>>().getRxResponse(disposable, responseList, currActivity, null, true, object :
            APIResponse<BaseResponse<Blank>> {
            override fun onResponse(response: BaseResponse<Blank>?) {

            }

        })
    }
}
