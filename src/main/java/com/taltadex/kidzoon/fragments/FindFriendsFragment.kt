/*
 * Shows one Friends record: create stores it in the argument bundle under the "friends" key, and
 * onCreateView inflates the layout, reads that record back and sets a fixed profile drawable on
 * the image view. Friends must be Serializable to go into the bundle.
 */
package com.taltadex.kidzoon.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.models.Friends
import kotlinx.android.synthetic.main.fragment_find_friends.view.*

class FindFriendsFragment : Fragment(), View.OnClickListener {

    private lateinit var rootView: View
    private lateinit var currActivity: Activity
    private var friends: Friends = Friends()

    companion object {
        fun create(friends: Friends): FindFriendsFragment {
            val fragment = FindFriendsFragment()
            val bundle = Bundle()
            bundle.putSerializable("friends", friends)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_find_friends, container, false)
        currActivity = activity!!

        // Needs the fragment to have been built through create. With a bare constructor, arguments
        // is null and this line throws.
        friends = arguments!!.getSerializable("friends") as Friends
        rootView.ivFriendsImage.setImageResource(R.drawable.profile_image)
        return rootView
    }


    override fun onClick(v: View?) {

    }
}
