/*
 * Shows friends as search results and, while a query is set, marks in red bold each place it
 * occurs in a friend's lowercased name. Each row also shows an avatar loaded by URL through
 * Picasso, a level label and an online or offline icon. The list and query are mutable fields:
 * setFilter replaces both and redraws every row, and onBindViewHolder reads them again each time a
 * row is bound. Tapping a row opens the profile screen for that friend's id.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.github.siyamed.shapeimageview.RoundedImageView
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.activities.MyProfileActivity
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.utils.Constants
import com.squareup.picasso.Picasso

class SearchAdapter(
    private var currActivity: Activity,
    private var arrSearch: ArrayList<Friend>,
    private var searchQuery: String
) :
    RecyclerView.Adapter<SearchAdapter.MyViewHolder>() {

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                // A row tapped after setFilter and before the list is laid out again has no position.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // The position is read at tap time, so the friend comes from whatever list
                // setFilter last stored.
                val objSearch = arrSearch[adapterPosition]
                MyProfileActivity.open(currActivity, objSearch.id, 1234)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.row_search, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return arrSearch.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val objSearch = arrSearch[position]

        val spa = holder.itemView
        if (searchQuery.isNotEmpty()) {
            // indexOf gives -1 when the query is absent, so the loop is skipped and the name is
            // shown with no spans.
            var start = objSearch.name?.toLowerCase()?.indexOf(searchQuery)!!
            val text = SpannableStringBuilder(objSearch.name)

            while (start > -1) {
                val fcs =
                    ForegroundColorSpan(ContextCompat.getColor(currActivity, R.color.colorRed))

                // Отображение типа шрифта
                val bss = StyleSpan(Typeface.BOLD) // Устанавливаем полужирный текст

                // Что будет отображаться и где
                text.setSpan(fcs, start, start + searchQuery.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

                // То же самое, только с начертанием
                text.setSpan(bss, start, start + searchQuery.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                // The search resumes one character past the last match, so overlapping matches are
                // all marked: the query "aa" in "aaaa" marks starts 0, 1 and 2.
                start = objSearch.name?.toLowerCase()?.indexOf(searchQuery, start + 1)!!
            }
            spa.findViewById<TextView>(R.id.tvFriendName).text = text

        } else
            spa.findViewById<TextView>(R.id.tvFriendName).text = objSearch.name

        // The image value is appended straight onto the base URL constant with no separator added.
        val strImageUrl = Constants.USER_IMAGE_URL + objSearch.image

        setPicassoImage(spa.findViewById<RoundedImageView>(R.id.ivFriendImage), strImageUrl, R.drawable.ic_male)

        // The label is the level string resource, a space and the friend's level value.
        spa.findViewById<TextView>(R.id.tvProfileLevel).text = currActivity.getString(R.string.level) + " " + objSearch.level

        // Only the exact, case-sensitive value "Online" gets the online icon; any other value,
        // including null, gets the offline one.
        if (objSearch.lastStatus == "Online") {
            holder.itemView.findViewById<ImageView>(R.id.ivStatus).setBackgroundResource(R.drawable.ic_online)
        } else {
            holder.itemView.findViewById<ImageView>(R.id.ivStatus).setBackgroundResource(R.drawable.ic_offline)
        }


    }

    /**
     * Copying into a new ArrayList means later changes to dataList do not reach the adapter; a
     * null list or null text throws NullPointerException through the !! operator.
     */
    fun setFilter(dataList: List<Friend>?, searchText: String?) {
        arrSearch = ArrayList()
        arrSearch.addAll(dataList!!)
        searchQuery = searchText!!
        notifyDataSetChanged()
    }

    /**
     * The placeholder stays visible until the download finishes.
     */
    fun setPicassoImage(imageView: ImageView, url: String?, placeHolder: Int) {
        Picasso.get().load(url)
            .placeholder(placeHolder)
            .into(imageView)
    }

}
