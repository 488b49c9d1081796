/*
 * Shows the chat list as a view of the friends table. FriendsMethods.getAllFriends registers this
 * fragment as FriendListeners, and each onGetAllFriends call replaces arrFriends and redraws.
 * fetchChatList never touches arrFriends directly: it writes the server's list into the table,
 * deleting rows that are gone, and the table's callback brings the change back to the screen. Both
 * onResume and pull-to-refresh start a fetch, and the CompositeDisposable made in onCreateView
 * carries the subscription and the requests until onDestroy.
 */
package com.taltadex.kidzoon.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.DbMethods.FriendsMethods
import com.taltadex.kidzoon.Room.Listeners.FriendListeners
import com.taltadex.kidzoon.Room.TypeConverters.MessageConverters
import com.taltadex.kidzoon.adapters.ChatListAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.MyApplication

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_chat.view.*

/**
 * The chat tab: conversations from tbl_friends, newest first, refreshed from the server's chat
 * list each time the tab shows. New messages reach the rows through Room, where HomeActivity
 * stores them.
 */
class ChatFragment : Fragment(), FriendListeners {

    private lateinit var currActivity: Activity
    private lateinit var rootView: View
    lateinit var disposable: CompositeDisposable
    lateinit var db: AppDatabase
    lateinit var mAdapter: ChatListAdapter
    // The same list object is given to mAdapter, so it is cleared and refilled in place and never
    // replaced.
    private var arrFriends = ArrayList<Friend>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_chat, container, false)
        currActivity = activity!!
        disposable = CompositeDisposable()
        // Taken as non-null; the table subscription and the writes after a fetch both need it.
        db = AppDatabase.getAppDataBase(MyApplication.appContext)!!
        rootView.tvTitle.text = getString(R.string.tab_chat)
        rootView.recycler.layoutManager = LinearLayoutManager(currActivity)
        mAdapter = ChatListAdapter(currActivity, arrFriends)
        rootView.recycler.adapter = mAdapter
        rootView.refresh.setOnRefreshListener { fetchChatList() }
        // Registered after mAdapter exists, since onGetAllFriends uses it.
        FriendsMethods.getAllFriends(disposable, db, this)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        fetchChatList()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    override fun onGetAllFriends(friends: MutableList<Friend>?) {
        arrFriends.clear()
        friends?.let { arrFriends.addAll(it) }
        mAdapter.notifyDataSetChanged()
        // The empty state follows the table, not the server reply, so it shows until the stored
        // list has rows.
        if (arrFriends.isEmpty()) {
            rootView.ll_empty.visibility = View.VISIBLE
            rootView.ivNoImage.setImageResource(R.drawable.no_friends)
            rootView.tvNomsg.text = getString(R.string.no_chat_found)
        } else {
            rootView.ll_empty.visibility = View.GONE
        }
    }

    // Unread totals are not shown in this tab, so this callback does nothing.
    override fun onGetUnreadCount(unreadCount: Int) {
    }

    private fun fetchChatList() {
        val single = AppClient.client.chatList(AppSession.deviceId, AppSession.deviceType, AppSession.locale)
        ClientResponse<BaseResponse<ArrayList<Friend>>>().getRxResponse(disposable, single, currActivity, this, false,
            object : APIResponse<BaseResponse<ArrayList<Friend>>> {
                override fun onResponse(response: BaseResponse<ArrayList<Friend>>?) {
                    // Stops the refresh spinner on any reply, a null one included.
                    rootView.refresh.isRefreshing = false
                    if (response != null) {
                        val friends = response.data
                        // The last message is kept as JSON in the lastMessage column, and the row's
                        // time (the list's order) is that message's.
                        for (friend in friends) {
                            friend.strMessage = MessageConverters.fromObject(friend.lastMessage)
                            friend.lastMessage?.createdAt?.let { friend.createdAt = it }
                        }
                        // Conversations the server no longer lists (unfriended) leave the cache.
                        val ids = friends.map { it.id }
                        // Compared against arrFriends, which holds the table's current rows. For
                        // example, cached ids 3, 7 and 9 with server ids 3 and 9 delete 7. The !!
                        // takes every cached row to have an id.
                        arrFriends.filter { !ids.contains(it.id) }.forEach { FriendsMethods.deleteFriend(db, it.id!!) }
                        // Runs after the deletes and stores the server's rows with their refreshed
                        // strMessage and createdAt.
                        FriendsMethods.insertFriendList(db, friends)
                    }
                }
            })
    }
}
