/*
 * Drives a profile list search field. onTextChanged stores the text in activity.query before
 * afterTextChanged runs. Then, for the friend, followers or following type, afterTextChanged posts
 * activity.fetchFriendsList one second later; any other type does nothing.
 */
package com.taltadex.kidzoon.activities

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher

class MyProfileListTextWatcher constructor(private var activity: MyProfileActivity, private var type: Int): TextWatcher{
    override fun afterTextChanged(s: Editable?) {
        if (type == activity.TYPE_FRIEND) {

            // Handler() posts on the current thread's looper, and earlier posts are not removed;
            // three quick keystrokes queue three fetches, each reading query when it runs.
            Handler().postDelayed({
                activity.fetchFriendsList()
            }, 1000)
        } else if (type == activity.TYPE_FOLLOWERS) {
            Handler().postDelayed({
                activity.fetchFriendsList()
            }, 1000)
        } else if (type == activity.TYPE_FOLLOWING) {
            Handler().postDelayed({
                activity.fetchFriendsList()
            }, 1000)
        }

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        activity.query = s.toString()
    }
}
