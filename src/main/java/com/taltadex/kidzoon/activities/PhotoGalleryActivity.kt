/*
 * Shows a list of Media items as a swipeable ViewPager2 gallery that opens at a chosen index.
 * Callers launch it through the companion open method, which puts the list and start index into
 * the Intent. onCreate wires the close button, then reads those extras back and builds the
 * PagerAdapter.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.adapters.PagerAdapter
import com.taltadex.kidzoon.models.Media

class PhotoGalleryActivity : LocalizeActivity(), View.OnClickListener {

    private val currActivity: Activity = this
    private var arrPhoto = ArrayList<Media>()
    private lateinit var bannerAdapter: PagerAdapter

    private var currPosition = 0
    private var lastPosition = 0
    /**
     * Start page index from the Intent, 0 when the extra is absent.
     */
    private var position = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_gallery)
        setListener()
        getExtra()
    }

    private fun getExtra() {
        if (intent != null) {
            // The key must match the one open writes, and the extra must hold an ArrayList<Media>.
            arrPhoto = intent.getSerializableExtra("arrPhoto") as ArrayList<Media>
            position = intent.getIntExtra("position", 0);
            bannerAdapter = PagerAdapter(currActivity, arrPhoto)
            val viewPager = findViewById<ViewPager2>(R.id.viewPager)
            // The adapter is attached before the jump below, because ViewPager2 ignores
            // setCurrentItem while it has no adapter or no items.
            viewPager.adapter = bannerAdapter

            // Current Item Select
            findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(position, false)
        }
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.ib_close).setOnClickListener(this)
    }

    /**
     * Only the close button is registered, so other ids do nothing.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ib_close ->
                finish()
        }
    }

    companion object {
        /**
         * These extra keys must stay in step with the ones getExtra reads.
         */
        fun open(currActivity: Activity, arrPhoto: ArrayList<Media>, position: Int) {
            val intent = Intent(currActivity, PhotoGalleryActivity::class.java)
            intent.putExtra("arrPhoto", arrPhoto)
            intent.putExtra("position", position)
            currActivity.startActivity(intent)
        }
    }
}
