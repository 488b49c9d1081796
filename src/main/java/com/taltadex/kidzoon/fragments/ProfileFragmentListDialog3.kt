package com.taltadex.kidzoon.fragments

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher

/**
 * Search watcher for the friends, followers and following lists.
 */
class ProfileFragmentListDialog3(private val fragment: ProfileFragment,
                                 private val type: Int) : TextWatcher {
    // Refetches the list one second after the search text changes
    override fun afterTextChanged(s: Editable?) {
        // Each edit posts a new fetch, and none is cancelled. Every branch calls fetchFriendsList;
        // any other type fetches nothing.
        if(type==fragment.TYPE_FRIEND){
            Handler().postDelayed(object: Runnable{
                override fun run() {
                    fragment.fetchFriendsList()
                }
            },1000L)
        }else if(type==fragment.TYPE_FOLLOWERS){
            Handler().postDelayed(object: Runnable{
                override fun run() {
                    fragment.fetchFriendsList()
                }
            },1000L)
        }else if(type==fragment.TYPE_FOLLOWING){
            Handler().postDelayed(object: Runnable{
                override fun run() {
                    fragment.fetchFriendsList()
                }
            },1000L)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Runs before afterTextChanged, so the delayed fetch reads the latest text.
        fragment.query = s.toString()
    }
}
