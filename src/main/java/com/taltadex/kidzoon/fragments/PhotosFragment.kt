/*
 * Loads a user's media one page at a time, of the kind mediaType names, and appends each page to
 * arrMedia, which the grid adapter shares. page, isLoading and hasMore gate the paging: the scroll
 * listener asks for the next page only when no request is running and the last page was not empty.
 * A subclass changes only mediaType. userId comes from the arguments that create or withArguments
 * set, so they must be in place before onCreateView.
 */
package com.taltadex.kidzoon.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.adapters.MediaGridAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Media
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.LoadMoreScrollListener

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_media.view.*

/**
 * A grid of a user's photos, page by page; a photo opens the gallery. VideoFragment shows the
 * videos the same way.
 */
open class PhotosFragment : Fragment() {

    /** The kind of media asked for, "image" or "video". */
    open val mediaType = "image"
    private lateinit var currActivity: Activity
    private lateinit var rootView: View
    lateinit var disposable: CompositeDisposable
    lateinit var mAdapter: MediaGridAdapter
    private var arrMedia = ArrayList<Media>()
    // Read from the arguments in onCreateView; 0 until then.
    private var userId = 0
    // Starts at 1 and is raised before each further request, so the first fetch asks for page 1
    // and the first scroll-triggered fetch for page 2.
    private var page = 1
    // True from the start of fetchMedia until the reply callback runs.
    private var isLoading = false
    // Turns false after the first empty page and never back, so paging stops for the rest of this
    // fragment's life.
    private var hasMore = true

    companion object {
        /**
         * type is stored under "openType" next to userId.
         */
        fun create(userId: Int, type: Int): Fragment {
            return withArguments(PhotosFragment(), userId, type)
        }

        /** Puts userId and openType into the arguments, as TimelineFragment.create does. */
        fun withArguments(fragment: Fragment, userId: Int, type: Int): Fragment {
            val bundle = Bundle()
            bundle.putInt("userId", userId)
            bundle.putInt("openType", type)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_media, container, false)
        currActivity = activity!!
        disposable = CompositeDisposable()
        userId = arguments!!.getInt("userId", 0)
        // Three columns; for example, 10 items fill three full rows and one tile of a fourth.
        val layoutManager = GridLayoutManager(currActivity, 3)
        rootView.recycler.layoutManager = layoutManager
        mAdapter = MediaGridAdapter(currActivity, arrMedia)
        rootView.recycler.adapter = mAdapter
        rootView.recycler.addOnScrollListener(object : LoadMoreScrollListener(layoutManager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {
                // Keeps a scroll during a running request from asking for another page at the same
                // time.
                if (!isLoading && hasMore) {
                    page++
                    fetchMedia()
                }
            }
        })
        fetchMedia()
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    private fun fetchMedia() {
        isLoading = true
        // The footer indicator shows while any page loads, the first one included.
        rootView.load_more.visibility = View.VISIBLE
        val single = AppClient.client.userMedia(AppSession.deviceId, AppSession.deviceType, AppSession.locale, userId, mediaType, page)
        ClientResponse<BaseResponse<ArrayList<Media>>>().getRxResponse(disposable, single, currActivity, this, false,
            object : APIResponse<BaseResponse<ArrayList<Media>>> {
                override fun onResponse(response: BaseResponse<ArrayList<Media>>?) {
                    // Reset on every reply, a null one included, so later scrolls can still load.
                    isLoading = false
                    rootView.load_more.visibility = View.GONE
                    if (response != null) {
                        // An empty page means there is no more.
                        hasMore = response.data.isNotEmpty()
                        arrMedia.addAll(response.data)
                        mAdapter.notifyDataSetChanged()
                        // Checks the whole list, not the page, so the empty message shows only
                        // when even the first page was empty.
                        if (arrMedia.isEmpty()) {
                            rootView.ll_empty.visibility = View.VISIBLE
                            rootView.ivNoImage.setImageResource(if (mediaType == "video") R.drawable.video_gray else R.drawable.photo_gray)
                            rootView.tvNomsg.text = getString(if (mediaType == "video") R.string.no_videos_found else R.string.no_photos_found)
                        } else {
                            rootView.ll_empty.visibility = View.GONE
                        }
                    }
                }
            })
    }
}
