/*
 * Shows the "how" activities of one level. create packs the level list and the chosen Level into
 * the argument bundle. onCreateView inflates the layout and then calls getExtra, which reads those
 * arguments, fills the intro text with the level and passes the filtered activities to
 * initRecycler for the list. getExtra has to run after inflation because it writes into rootView's
 * views.
 */
package com.taltadex.kidzoon.fragments

import android.app.Activity
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.adapters.ActiAdapter
import com.taltadex.kidzoon.models.Acti
import com.taltadex.kidzoon.models.Level
import kotlinx.android.synthetic.main.fragment_how.view.*

class HowFragment : Fragment() {

    private lateinit var rootView: View
    private lateinit var currActivity: Activity
    private var arrLevel: ArrayList<Level> = ArrayList()
    private var arrActivity: ArrayList<Acti> = ArrayList()
    private var level: Level? = null

    companion object {
        fun create(arrlevel: ArrayList<Level>, level: Level): HowFragment {
            val fragment = HowFragment()
            val bundle = Bundle()
            bundle.putSerializable("arrLevel", arrlevel)
            bundle.putSerializable("level", level)
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_how, container, false)
        currActivity = activity!!

        getExtra()
        return rootView
    }

    private fun getExtra() {
        arrLevel = arguments!!.getStringArrayList("arrLevel") as ArrayList<Level>
        level = arguments!!.getSerializable("level") as Level
        // Keeps only the activities whose type is exactly "how". If none match, the adapter gets
        // an empty list and the list shows no rows.
        arrActivity = level!!.activity.filter { it.type == "how" } as ArrayList<Acti>
        var txt = getString(R.string.to_achieve_leve_3_you_have_to_do)
        // Puts the level's value wherever the string resource has the "[x]" placeholder.
        txt = txt.replace(txt, txt.replace("[x]", level!!.level))
        // Html.fromHtml makes markup inside the resource text show as styled text.
        rootView.tvTxt.text = Html.fromHtml(txt)
        initRecycler(arrActivity)
    }

    private fun initRecycler(arrActivity: ArrayList<Acti>) {
        // The list is laid out as a single vertical column bound to the host activity.
        val layoutManager = LinearLayoutManager(currActivity)
        rootView.rvHow.layoutManager = layoutManager
        val adapter = ActiAdapter(currActivity, arrActivity)
        rootView.rvHow.adapter = adapter
    }
}
