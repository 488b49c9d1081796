/*
 * Shows one level at a time in a swipeable pager, opened on the level the caller picked, with
 * backward and next arrows and two tabs below that put either a HowFragment or a NewFragment into
 * the container for the level on screen. The level list, the chosen level and its index arrive as
 * intent extras in getExtra, which builds the pager and its page callback. After that, each swipe,
 * arrow tap or tab tap resets level from the pager's current item and calls selectedTab.
 * setListener runs before getExtra, and getExtra must run before the first selectedTab call
 * because that call unwraps level.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.adapters.LevelSlidingAdapter
import com.taltadex.kidzoon.fragments.HowFragment
import com.taltadex.kidzoon.fragments.NewFragment
import com.taltadex.kidzoon.models.Level

import kotlinx.android.synthetic.main.activity_level_detail.*

class LevelDetailActivity : LocalizeActivity(), View.OnClickListener {

    // Built in getExtra from arrLevel; the next arrow and the page callback read its itemCount.
    private lateinit var slidingAdapter: LevelSlidingAdapter
    private var currActivity: Activity = this
    private var arrLevel = arrayListOf<Level>()
    private var level_id = ""
    // The index passed in by the caller, set only in getExtra; paging never updates it, yet the
    // ivNext handler compares against it.
    private var position = 0
    private var lastPosition = 0
    // The level on screen, reassigned from arrLevel[vpLevel.currentItem] on every page change or
    // arrow tap and handed to whichever tab fragment is built.
    private var level: Level? = null
    private var currPosition = 0

    companion object {
        /**
         * Passes the whole list, the selected item and its index, and getExtra reads them back
         * under the same three keys.
         */
        fun open(currActivity: Activity, arrLevel: ArrayList<Level>, model: Level, position: Int) {
            currActivity.startActivity(
                Intent(
                    currActivity, LevelDetailActivity
                        ::class.java
                )
                    .putExtra("arrLevel", arrLevel)
                    .putExtra("level", model)
                    .putExtra("position", position)
            )
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_level_detail)

        setListener()
        getExtra()

        // Opens on the How tab, and level is non-null here only because getExtra has just set it.
        selectedTab(1, level!!)

    }

    private fun getExtra() {
        if (intent != null) {
            arrLevel = intent.getStringArrayListExtra("arrLevel") as ArrayList<Level>
            level = intent.getSerializableExtra("level") as Level
            position = intent.getIntExtra("position", 0)
            level_id = level!!.id.toString()

            slidingAdapter = LevelSlidingAdapter(currActivity,arrLevel)
            vpLevel.adapter = slidingAdapter
            // Passing false jumps straight to the chosen level rather than animating through the
            // earlier pages.
            vpLevel.setCurrentItem(position,false)
            vpLevel.registerOnPageChangeCallback(object :ViewPager2.OnPageChangeCallback(){
                // Runs many times during a swipe; at page 0 both arrows are hidden, but the check
                // on itemCount below shows ivNext again when there is more than one item, e.g.
                // with 5 items, position 3 shows it and position 4 hides it.
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                    if (position == 0){
                        ivBackward.visibility = View.GONE
                        ivNext.visibility = View.GONE
                    }else{
                        ivBackward.visibility = View.VISIBLE
                    }
                    // Each callback resets level and rebuilds the How tab, so a swipe replaces the
                    // container's fragment again and again.
                    level = arrLevel[vpLevel.currentItem]
                    selectedTab(1, level!!)
                    if (position < slidingAdapter.itemCount - 1) {
                        ivNext.visibility = View.VISIBLE
                    } else {
                        ivNext.visibility = View.GONE
                    }

                    level = arrLevel[vpLevel.currentItem]
                    selectedTab(1, level!!)
                }
            })

        }
    }

    private fun changeFragment(level_id: String, fragment: Fragment) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )
        // replace drops whatever fragment is in the container, so only one tab's fragment exists
        // at a time; commit is applied asynchronously.
        fragmentTransaction.replace(R.id.container, fragment)
        fragmentTransaction.commit()
    }

    // Both tabs are first reset to the inactive colours, then the selected one is highlighted; a
    // value other than 1 or 2 leaves both inactive and the fragment unchanged.
    private fun selectedTab(selected: Int, level: Level) {
        tvHow.setTextColor(ContextCompat.getColor(currActivity, R.color.colorDark))
        viewHow.setBackgroundResource(R.color.colorDarkGrey)
        tvNew.setTextColor(ContextCompat.getColor(currActivity, R.color.colorDark))
        viewNew.setBackgroundResource(R.color.colorDarkGrey)

        when (selected) {
            1 -> {
                val fragment = HowFragment.create(arrLevel,level)
                changeFragment("", fragment)
                tvHow.setTextColor(ContextCompat.getColor(currActivity, R.color.colorRed))
                viewHow.setBackgroundResource(R.color.colorRed)
                tvNew.setTextColor(ContextCompat.getColor(currActivity, R.color.colorDark))
                viewNew.setBackgroundResource(R.color.colorDarkGrey)
            }

            2 -> {
                val fragment = NewFragment.create(arrLevel,level)
                changeFragment("", fragment)
                tvHow.setTextColor(ContextCompat.getColor(currActivity, R.color.colorDark))
                viewHow.setBackgroundResource(R.color.colorDarkGrey)

                tvNew.setTextColor(ContextCompat.getColor(currActivity, R.color.colorRed))
                viewNew.setBackgroundResource(R.color.colorRed)


            }
        }
    }

    private fun setListener() {
        btnBack.setOnClickListener(this)
        llHow.setOnClickListener(this)
        llWhats_new.setOnClickListener(this)
        ivBackward.setOnClickListener(this)
        ivNext.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // v is unwrapped with !!, so a null view throws here.
        when (v!!.id) {
            R.id.btnBack -> {
                onBackPressed()
            }

            R.id.llHow -> {
                selectedTab(1, level!!)
            }

            R.id.llWhats_new -> {
                selectedTab(2, level!!)
            }

            R.id.ivBackward ->{
                // On the first page this asks for index -1, which ViewPager2 clamps into its
                // adapter's range, so level then stays on item 0.
                if (arrLevel.size > 0) vpLevel.currentItem = vpLevel.currentItem - 1
                level = arrLevel[vpLevel.currentItem]
                selectedTab(1, level!!)
            }

            R.id.ivNext ->{
                // lastPosition is a count, not an index; e.g. with 5 items, opened at 2, the test
                // 2 < 5 holds on every tap and the pager is asked to move forward.
                lastPosition = slidingAdapter.itemCount
                if (position < lastPosition){
                    vpLevel.currentItem = vpLevel.currentItem + 1
                }
        // Reads level after the move so the How tab shows the page now on screen.
        level = arrLevel[vpLevel.currentItem]
        selectedTab(1, level!!)
            }
        }
    }


}
