/*
 * A user search screen that takes its query from typing or from speech and lists the matching
 * users. Every text change stores the text in query, and a second later a delayed check either
 * fetches users for it or empties the list. A recognized phrase is written into the same field, so
 * spoken queries go through the same path. fetchUserList sends the query and page to the server
 * and puts the results into arrSearch, the list the adapter shows. onCreate creates the disposable
 * before the listeners are set, so a request cannot start before it exists.
 */
package com.taltadex.kidzoon.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.adapters.SearchAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.models.SearchUser
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.PermissionUtility

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_search.*

import java.util.Locale

class SearchActivity : LocalizeActivity(),View.OnClickListener {
    lateinit var searchAdapter: SearchAdapter
    /**
     * The same list instance is given to the adapter in initRecycler and passed again through
     * setFilter after each change.
     */
    var arrSearch = ArrayList<Friend>()
    /**
     * This is read when the delayed check runs, not when it is posted, so the search always uses
     * the field's latest text.
     */
    var query=""
    /**
     * When this is 1, a response replaces the list; for any other value, the results are appended.
     */
    private var page = 1
    private var totalCount = 0
    private var isLoading = false
    private var currActivity: Activity = this
    lateinit var disposable: CompositeDisposable
    private var isProgressBar=true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        PermissionUtility.checkAudioPermission(currActivity, 101, null)
        setSpeechToText()
        disposable = CompositeDisposable()
        initRecycler()
        setListener()
    }
    /**
     * One recognizer is created with the activity. It is used by the listener setup and the mic
     * handler, and released in onDestroy.
     */
    var mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
    private fun setSpeechToText() {
        val speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        speechRecognizerIntent.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        // Asks for free-form recognition in the device's default locale.
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())


        mSpeechRecognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(bundle: Bundle?) {
            }

            override fun onBeginningOfSpeech() {

            }

            override fun onRmsChanged(v: Float) {
            }

            override fun onBufferReceived(bytes: ByteArray?) {
            }

            override fun onEndOfSpeech() {
            }

            override fun onError(i: Int) {
            }

            override fun onResults(bundle: Bundle?) {
                // Only the first recognized phrase is used. Setting it as the text fires the text
                // watcher, so it is searched like typed input.
                val data = bundle!!
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                if (data != null) {
                    etSearch.setText(data[0])
                }
            }

            override fun onPartialResults(bundle: Bundle?) {
            }

            override fun onEvent(i: Int, bundle: Bundle?) {
            }
        })
        ivMic.setOnTouchListener { v, event ->
            // The permission asked for in onCreate is checked when the mic is pressed, so the
            // user can answer that request first; still without it, the press opens the settings.
            if (event.action == MotionEvent.ACTION_DOWN && !checkRecordPermission()) return@setOnTouchListener false
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Pressing starts listening and releasing stops it, so the user holds the mic
                    // while speaking.
                    mSpeechRecognizer.startListening(speechRecognizerIntent)
                    // Clearing the field also fires the watcher with an empty query, so the old
                    // results are cleared a second later.
                    etSearch.setText("")
                    etSearch.hint = getString(R.string.listening)
                }
                MotionEvent.ACTION_UP -> {
                    mSpeechRecognizer.stopListening()
                    etSearch.hint = getString(R.string.listening)
                }
            }
            false
        }


    }

    /**
     * Below API 23, permissions are granted at install, so this returns true. Otherwise, a missing
     * grant opens this app's settings page and closes the search screen.
     */
    private fun checkRecordPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                )
                startActivity(intent)
                finish()
                return false
            }
        }
        return true
    }


    private fun initRecycler() {
        val mLayoutManager = LinearLayoutManager(currActivity)
        recycler.layoutManager = mLayoutManager
        // The adapter holds the same arrSearch instance that fetchUserList fills.
        searchAdapter = SearchAdapter(currActivity, arrSearch,query)
        recycler.adapter = searchAdapter
    }


    private fun setListener() {
        cvFriendsNearMe.setOnClickListener(this)
        btnBack.setOnClickListener(this)
            etSearch.addTextChangedListener(textWatcher)
    }

    override fun onClick(v: View?) {
        // The view is asserted non-null. Only the back button has a branch here.
        when (v!!.id) {
            R.id.btnBack -> {
                onBackPressed()
            }
        }
    }
    // Searches one second after the text changes; clears the results when the query is empty
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
       when(s.hashCode()){
                etSearch.text.hashCode()->{
                    // Each change posts its own runnable, and none is cancelled. Typing "a" and
                    // then "b" 200 ms apart gives two checks, about one second after each
                    // keystroke, and both search for "ab". The Handler is created on the main
                    // thread, so the runnable can touch the views.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                                // A non-empty query fetches results. An empty query empties the
                                // list and gives it back to the adapter without a request.
                                if (query.length > 0) {
                                    fetchUserList()
                                } else {
                                    arrSearch.clear()
                                    searchAdapter.setFilter(arrSearch, query)
                                }
                            }
                    }, 1000)

                }

         }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // This runs before afterTextChanged, so query is already current when the check is
            // posted.
            query = s.toString()
        }
    }

    fun fetchUserList() {
        // The request carries the session's device id, device type and locale along with the query
        // and page number.
        val response: Single<BaseResponse<SearchUser>> = AppClient.client.searchUser(
            AppSession.deviceId,
            AppSession.getDeviceType(),
            AppSession.getLocale(),
           query,
            page
        )
        // The subscription is added to disposable, so onDestroy can cancel it. isProgressBar asks
        // the helper to show progress while the request runs.
        ClientResponse<BaseResponse<SearchUser>>().getRxResponse(
            disposable,
            response,
            currActivity,
            null, isProgressBar,
            object : APIResponse<BaseResponse<SearchUser>> {
                override fun onResponse(response: BaseResponse<SearchUser>?) {
                    if (response != null) {
                        // Any exception while reading the response or updating the views is
                        // printed and skipped, leaving the screen as it was.
                        try {
                            val searchUser = response.data
                            // A first page stops the pull-to-refresh spinner, and later pages hide
                            // the load-more footer.
                            if (page == 1) {
                                refresh.isRefreshing = false
                            } else {
                                load_more.visibility = View.GONE
                            }
                            isLoading = false
                            val userlist = searchUser.data
                            // The total reported by the server is stored here. The list size comes
                            // from the users received.
                            totalCount = searchUser.total
                            // For example, a first page with 3 users gives a list of 3. A later
                            // page with 2 more gives 5, because only page 1 clears the list.
                            if (userlist != null && userlist.size > 0) {
                                if (page == 1) {
                                    arrSearch.clear()
                                }
                                arrSearch.addAll(userlist)
                                searchAdapter.setFilter(arrSearch, query)
                                ll_empty.visibility = View.GONE
                            }else {
                                // An empty first page empties the list under the empty view.
                                if (page == 1) {
                                    arrSearch.clear()
                                    searchAdapter.setFilter(arrSearch, query)
                                }
                                // An empty result shows the no-friends image and the "no user
                                // found" message in place of the list.
                                ll_empty.visibility = View.VISIBLE
                                ivNoImage.setImageResource(R.drawable.no_friends)
                                tvNomsg.text =currActivity.getString(R.string.no_user_found)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

            }
        )
    }
    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels any request still in flight, so its callback never touches views that
        // are gone; the recognizer is released with its service binding.
        disposable.dispose()
        mSpeechRecognizer.destroy()
    }
    companion object {
        /**
         * Starts the search screen from the given activity.
         */
        fun open(currActivity: Activity) {
            currActivity.startActivity(Intent(currActivity, SearchActivity::class.java))
        }
    }
}
