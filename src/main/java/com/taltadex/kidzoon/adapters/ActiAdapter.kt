/*
 * Shows a list of Acti items in a RecyclerView, with one row_activity row each and the row's text
 * chosen by the session locale. Both the item count and the binding read the same arrActi list, so
 * any change to it needs an adapter notify call to keep them in step.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.models.Acti
import com.taltadex.kidzoon.utils.AppSession

import kotlinx.android.synthetic.main.row_activity.view.*

class ActiAdapter(private val currActivity: Activity, private val arrActi: ArrayList<Acti>) : RecyclerView.Adapter<ActiAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row gets layout params from it.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_activity, parent, false)

        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return arrActi.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val acti = arrActi[position]

        // Only the exact value "ar" picks activity; any other locale value falls back to
        // en_activity.
        if(AppSession.locale == "ar") {
            holder.itemView.tvActivityName.text = acti.activity
        }
        else {
            holder.itemView.tvActivityName.text = acti.en_activity
        }
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
