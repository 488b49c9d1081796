/*
 * Lists Report reasons in Arabic or English text, following the session locale, and hands a tapped
 * reason to the host activity. selectedPosition keeps one ticked row when type is not 2. For type
 * 2 it never changes, so no row is ticked. Any type other than 2 takes the ReportActivity path.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.activities.BlockUserActivity
import com.taltadex.kidzoon.activities.ReportActivity
import com.taltadex.kidzoon.models.Report
import com.taltadex.kidzoon.utils.AppSession

import kotlinx.android.synthetic.main.row_report.view.*

/**
 * One report or block reason per row. A tap hands the reason to ReportActivity (type 1, where the
 * picked row stays ticked) or to BlockUserActivity (type 2).
 */
class ReportAdapter(private val currActivity: Activity, var arrReport: ArrayList<Report>, var type: Int) :
    RecyclerView.Adapter<ReportAdapter.MyViewHolder>() {

    // NO_POSITION at the start, so nothing is ticked until the first tap outside type 2.
    private var selectedPosition = RecyclerView.NO_POSITION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_report, parent, false))
    }

    override fun getItemCount(): Int {
        return arrReport.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val report = arrReport[position]
        // Only the locale "ar" shows report_list; every other locale shows en_report_list.
        holder.itemView.tvReason.text = if (AppSession.locale == "ar") report.report_list else report.en_report_list
        holder.itemView.ivCheck.visibility = if (position == selectedPosition) View.VISIBLE else View.GONE
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val report = arrReport[position]
                // Type 2 goes to BlockUserActivity without moving the tick.
                if (type == 2) {
                    (currActivity as BlockUserActivity).onReportItemClick(report)
                } else {
                    // Moving the tick needs the old row redrawn as well as the new one, so the
                    // whole list is refreshed before the host is told.
                    selectedPosition = position
                    notifyDataSetChanged()
                    (currActivity as ReportActivity).onReportItemClick(report)
                }
            }
        }
    }
}
