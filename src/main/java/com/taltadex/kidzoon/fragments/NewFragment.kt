/*
 * Shows the activities of one level whose type is "new". The create factory packs the level list
 * and the chosen level into the fragment's arguments. onCreateView inflates the layout and then
 * calls getExtra, which reads them back, filters the level's activities, fills the message text
 * and passes the filtered list to initRecycler. getExtra has to run after rootView and
 * currActivity are assigned, because it and initRecycler both use them.
 */
package com.taltadex.kidzoon.fragments

import android.app.Activity
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.adapters.ActiAdapter
import com.taltadex.kidzoon.models.Acti
import com.taltadex.kidzoon.models.Level

class NewFragment:Fragment() {

    private lateinit var rootView: View
    private lateinit var currActivity: Activity
    private var arrActivity: ArrayList<Acti> = arrayListOf()
    private var arrLevel: ArrayList<Level> = arrayListOf()
    private lateinit var level:Level

    companion object{
        /**
         * The keys "arrLevel" and "level" must match the ones read back in getExtra, and both
         * values are stored as Serializable.
         */
        fun create(arrlevel:ArrayList<Level>,level:Level):NewFragment{
            val newFragment:NewFragment= NewFragment()
            val bundle:Bundle= Bundle()
            bundle.putSerializable("arrLevel",arrlevel)
            bundle.putSerializable("level",level)
            newFragment.arguments=bundle
            return newFragment

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView=inflater.inflate(R.layout.fragment_new,container,false)
        // The non-null assertion throws if the fragment has no host activity when its view is
        // created.
        currActivity=activity!!
        getExtra()
        return rootView
    }

    private fun getExtra(){
        arrLevel=this.arguments!!.getStringArrayList("arrLevel") as ArrayList<Level>
        level=this.arguments!!.getSerializable("level") as Level
        // Only the activities of type "new" are listed here
        arrActivity= level.activity.filter {
            it.type=="new"
        } as ArrayList
        val strMsg= getString(R.string.what_you_get_in_level_3)
        // Every "[x]" in the resource text is replaced, case-sensitively, by the level's level
        // value, so "Level [x]" with level "3" becomes "Level 3". The outer replace then swaps the
        // whole original text for that result.
        val finalStrMsg=strMsg.replace(strMsg,strMsg.replace("[x]",level.level,false))
        rootView.findViewById<TextView>(R.id.tvMsg).text= Html.fromHtml(finalStrMsg)
        initRecycler(arrActivity)
    }

    /**
     * The RecyclerView gets a vertical LinearLayoutManager and an ActiAdapter, both tied to the
     * host activity captured in onCreateView.
     */
    private fun initRecycler(arrActivity:ArrayList<Acti>){
        val linearLayoutManager: LinearLayoutManager = LinearLayoutManager(currActivity)
        rootView.findViewById<RecyclerView>(R.id.rvNew).layoutManager=linearLayoutManager
        val comActAdapter: ActiAdapter = ActiAdapter(currActivity,arrActivity)
        rootView.findViewById<RecyclerView>(R.id.rvNew).adapter=comActAdapter
    }



}
