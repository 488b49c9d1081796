/*
 * Shows a three-column grid of levels and marks each one against the user's current level number,
 * which arrives as an intent extra. onCreate reads that extra, creates the CompositeDisposable,
 * wires the back button and the adapter, then starts a network fetch. When the response comes
 * back, the levels are appended to the same list the adapter holds, each gets a status from its
 * position relative to the user's level, and the grid is refreshed. The disposable is disposed in
 * onDestroy.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.adapters.LevelAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Level
import com.taltadex.kidzoon.models.User
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.MyApplication

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_levels.*

class LevelsActivity : LocalizeActivity(), View.OnClickListener {

    // Collects the fetch subscription; it is created before fetchLevelData runs, and onDestroy
    // disposes it.
    lateinit var disposable: CompositeDisposable
    private var currActivity: Activity = this
    // The same list instance is given to LevelAdapter, so addAll followed by notifyDataSetChanged
    // shows the data without building a new adapter.
    private var arrLevel = arrayListOf<Level>()
    // The user's level number from the extra, 0 when the extra is absent.
    private var userLevel = 0;

    private lateinit var levelAdapter: LevelAdapter
    private var user: User? = null


    companion object {
        fun open(currActivity: Activity, level: Int) {
            currActivity.startActivity(
                Intent(currActivity, LevelsActivity::class.java).putExtra("level", level)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_levels)
        // getExtra writes to tvCurrentLevel, so it has to follow setContentView.
        getExtra()
        disposable = CompositeDisposable()
        user = AppPreferences
            .getInstance(MyApplication.getAppContext())
            .userDetails

        setListener()
        // The adapter must exist before fetchLevelData, because the response callback notifies it.
        initRecycler()
        tvTitle.setText(R.string.levels)
        fetchLevelData()
    }

    private fun getExtra() {
        if (intent != null) {
            userLevel = intent.getIntExtra("level", 0)
            tvCurrentLevel.setText(userLevel.toString())
        }


    }

    private fun initRecycler() {
        val gridLayoutManager = GridLayoutManager(currActivity, 3)
        rvLevels.layoutManager = gridLayoutManager
        levelAdapter = LevelAdapter(currActivity, arrLevel)
        rvLevels.adapter = levelAdapter
    }

    private fun fetchLevelData() {
        val call =
            AppClient.client.getLevelData(
                AppSession.deviceId, AppSession.deviceType,
                AppSession.locale
            )
        // getRxResponse receives the disposable, so the request's subscription is tied to this
        // activity's lifetime.
        ClientResponse<BaseResponse<ArrayList<Level>>>().getRxResponse(
            disposable,
            call,
            currActivity,
            null,
            true,
            object : APIResponse<BaseResponse<ArrayList<Level>>> {
                override fun onResponse(response: BaseResponse<ArrayList<Level>>?) {
                    // A null response does nothing, and an empty data list leaves the grid empty.
                    response?.let {
                        val data = it.data

                        if (data.isNotEmpty()) {
                            arrLevel.addAll(data)

                            // indexOfFirst gives the first level whose number equals userLevel, or -1
                            // when none does (a level of 0, say), and then every level is locked.
                            // Find the index of the level with the user's current level
                            val levelIndex =
                                arrLevel.indexOfFirst { l -> l.level.toInt() == userLevel }

                            // Update the status of each level based on the user's current level
                            for (i in arrLevel.indices) {
                                // Levels before the user's index get 1, the matching one gets 2
                                // and the later ones get 3; e.g. with levels numbered 1 to 5 and
                                // userLevel 3, levelIndex is 2, so indices 0 and 1 get 1, index 2
                                // gets 2, and 3 and 4 get 3.
                                if (i < levelIndex) {
                                    arrLevel.get(i).status = 1
                                } else if (i == levelIndex) {
                                    arrLevel.get(i).status = 2
                                } else {
                                    arrLevel.get(i).status = 3
                                }
                            }

                            // A full refresh, since every item's status may have changed.
                            levelAdapter.notifyDataSetChanged()

                        }
                    }
                }
            })
    }

    private fun setListener() {
        btnBack.setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes whatever getRxResponse added, so a response that arrives after the activity is
        // gone is not delivered to it.
        disposable.dispose()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnBack -> {
                onBackPressed()
            }
        }
    }

}
