/*
 * Screen for writing a new post, resharing an existing post or editing an existing post's text,
 * chosen by the "post" and "flag" extras read during onCreate. In create mode the user builds up
 * arrSelectedMedia: camera photos go through a crop step and then an upload, picked videos upload
 * straight away, and GIFs and YouTube links are added as URLs with no upload. Pressing share turns
 * that list into indexed form maps, adds the privacy and friend-id lists, sends them through
 * AppClient, stores the returned post through PostMethods and closes the screen. Results from the
 * privacy picker, camera, cropper and video picker all come back through onActivityResult, and
 * every request shares one CompositeDisposable that is disposed in onDestroy.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.eyenak.aws.AWSResponseListener
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.AWS.UploadAWSFile
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.DbMethods.PostMethods
import com.taltadex.kidzoon.Room.TypeConverters.MediaConverters
import com.taltadex.kidzoon.adapters.GifAdapters
import com.taltadex.kidzoon.adapters.ImageGalleryAdapter
import com.taltadex.kidzoon.adapters.SelectedMediaAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.models.Gif
import com.taltadex.kidzoon.models.Media
import com.taltadex.kidzoon.models.Post
import com.taltadex.kidzoon.models.User
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.ImageUtils
import com.taltadex.kidzoon.utils.MyApplication
import com.taltadex.kidzoon.utils.PermissionUtility
import com.yalantis.ucrop.UCrop

import io.reactivex.disposables.CompositeDisposable

import java.io.File
import java.util.UUID

import kotlinx.android.synthetic.main.activity_create_post_new.*

import org.json.JSONObject

/**
 * Handles clicks on its own views through onClick. The fields below hold the draft state that
 * onClick, onActivityResult and the three send methods all read and change.
 */
class CreatePostActivity : LocalizeDarkActivity(), View.OnClickListener {
    /**
     * Room database, opened in onCreate. The success callbacks write the server's post into it or
     * update the stored message.
     */
    lateinit var db: AppDatabase
    /**
     * The screen itself, used as the Context and as the launching Activity everywhere below.
     */
    private var currActivity: Activity = this
    lateinit var inputMethodManager: InputMethodManager
    /**
     * Post passed in by the caller. Non-null selects share or edit mode; null selects create mode.
     */
    private var sharePost: Post? = null
    /**
     * Mode used only when sharePost is non-null: 1 shares and 2 edits. It stays 0 in create mode.
     */
    private var flag: Int = 0
    /**
     * Visibility sent with the post. onCreate replaces it with the user's saved privacy, and
     * request 1001 replaces it with the privacy picker's choice.
     */
    private var prvcy: String = Constants.PRIVACY_PUBLIC
    /**
     * Ids of friends left out of a friends-except post. They are filled only when that privacy is
     * picked, and cleared when a plain privacy is picked.
     */
    private val arrFriendsExcept = ArrayList<Int>()
    /**
     * Ids of friends for a specific-friends post, rebuilt from the privacy picker's returned
     * friend list.
     */
    private val arrSpecificFriends = ArrayList<Int>()
    private val arrCreatePost = ArrayList<Post>()
    /**
     * Paths shown in the gallery strip: a "CAMERA" entry first, then at most ten image paths.
     */
    private val arrImagePath = ArrayList<String>()
    /**
     * Trimmed text of the post field. It is captured when share is pressed and used both by the
     * request and by the local copy of the post.
     */
    private var msg = ""
    /**
     * Form fields for images, keyed as image[index][field] and filled by createPost; the three
     * maps below follow the same pattern for their media kinds.
     */
    private val imageMap = HashMap<String, String>()
    private val youtubeMap = HashMap<String, String>()
    private val videoMap = HashMap<String, String>()
    private val gifMap = HashMap<String, String>()
    /**
     * Random id created once for each screen instance and sent with both the create and share
     * requests.
     */
    private var localId: String = UUID.randomUUID().toString()
    /**
     * Search query, page size and paging cursor for callGif; next is overwritten by each
     * response's "next" value.
     */
    private var keyword = "exited"
    private var limit = 20
    private var next = 0
    /**
     * Built anew on each gifDialog call; the search box filters through it.
     */
    lateinit var mGifAdapters: GifAdapters
    lateinit var dialogView: View
    private var dialog: Dialog? = null
    /**
     * GIFs parsed from the search response, in result order; gifDialog hands this list to its
     * adapter.
     */
    private var arrGif = ArrayList<Gif>()
    private val arrAwsFileName = ArrayList<String>()
    /**
     * Ordered draft media. Each item's position in this list becomes its display_order when
     * sending, and whether the list is empty decides whether the gallery strip shows.
     */
    private var arrSelectedMedia: ArrayList<Media> = ArrayList()
    lateinit var mSelectedMediaAdapter: SelectedMediaAdapter
    /**
     * Uploads still running; sharing stays disabled until none is left.
     */
    private var uploads = 0
    /**
     * Created in onCreate before any request starts, and passed to every request and database
     * call.
     */
    lateinit var disposable: CompositeDisposable

    companion object {
        /**
         * Opens share (flag 1) or edit (flag 2) mode for post, without asking for a result.
         */
        fun open(currActivity: Activity, post: Post?, flag: Int) {
            val intent = Intent(currActivity, CreatePostActivity::class.java)
            intent.putExtra("post", post)
            intent.putExtra("flag", flag)
            currActivity.startActivity(intent)
        }

        /**
         * Same as the call above, but started for a result, so a successful edit can hand back the
         * new text under "message".
         */
        fun open(currActivity: Activity, post: Post?, flag: Int, requestCode: Int) {
            val intent = Intent(currActivity, CreatePostActivity::class.java)
            intent.putExtra("post", post)
            intent.putExtra("flag", flag)
            currActivity.startActivityForResult(intent, requestCode)
        }

        /**
         * Opens create mode. Type 1 jumps straight to the camera and type 2 to the video picker
         * once the camera permission check passes.
         */
        fun open(currActivity: Activity, type: Int?) {
            val intent = Intent(currActivity, CreatePostActivity::class.java)
            intent.putExtra("type", type)
            currActivity.startActivity(intent)
        }

    }

    /**
     * Logged-in user details set by setUserDetails. The local copy of a post takes its author
     * fields from here.
     */
    private var user: User? = null
    /**
     * Order matters here: the disposable and database must exist before getExtra, which can start
     * the GIF request, and getExtra must run before initializer, which reads sharePost and flag.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_post_new)
        disposable = CompositeDisposable()
        db = AppDatabase.getAppDataBase(MyApplication.appContext)!!

        // Starts from the saved user's privacy; the !! throws if no user details or privacy are
        // saved.
        prvcy = AppPreferences.getInstance(MyApplication.appContext).userDetails?.data?.privacy!!
        getExtra()
        initializer()
        setToolbar()
        setListener()
        setUserDetails()
    }

    /**
     * Share and edit mode hide the media controls, and edit mode (flag 2) prefills the old
     * message. Create mode prefetches GIFs and builds the selected-media list, and it builds the
     * gallery only once the camera permission check passes.
     */
    private fun getExtra() {
        // A missing extra gives null, which selects create mode.
        sharePost = intent.getSerializableExtra("post") as Post?
        if (sharePost != null) {
            // A missing flag gives 0, which matches neither branch in initializer or onClick.
            flag = intent.getIntExtra("flag", 0)
            rvImage.visibility = View.GONE
            viewBottom.visibility = View.GONE
            llPostMedia.visibility = View.GONE
            if (flag == 2) {
                etPost.setText(sharePost?.message)
            }
        } else {
            rvImage.visibility = View.VISIBLE
            viewBottom.visibility = View.VISIBLE
            llPostMedia.visibility = View.VISIBLE
            callGif()
            setPrivacy()
            initSelectedMediaAdapter()
            // Request code 101 ties this check to onRequestPermissionsResult.
            if (PermissionUtility.checkCameraPermission(currActivity, 101, null)) {
                setGalleryImage()
                if (intent.hasExtra("type")) {
                    val type = intent.getIntExtra("type", 0)
                    if (type == 1) {
                        CameraActivity.open(currActivity, 2, "uploads/media/image/", 1002)
                    } else if (type == 2) {
                        videoIntent()
                    }

                }
            }
        }
    }

    /**
     * Maps prvcy to its label. An unknown value leaves the current label unchanged.
     */
    private fun setPrivacy() {
        if (this.prvcy == Constants.PRIVACY_PUBLIC) {
            tvPostVisibility.text = getString(R.string.public_)
        } else if (this.prvcy == Constants.PRIVACY_FRIENDS) {
            tvPostVisibility.text = getString(R.string.friends)
        } else if (this.prvcy == Constants.PRIVACY_ONLY_ME) {
            tvPostVisibility.text = getString(R.string.only_me)
        } else if (this.prvcy == Constants.PRIVACY_FRIENDS_EXCEPT) {
            tvPostVisibility.text = getString(R.string.friends_except)
        } else if (this.prvcy == Constants.PRIVACY_SPECIFIC_FRIENDS) {
            tvPostVisibility.text = getString(R.string.specific_friends)
        }
    }

    private fun initSelectedMediaAdapter() {
        val linearLayoutManager =
            LinearLayoutManager(MyApplication.appContext, LinearLayoutManager.HORIZONTAL, false)
        rvSelectImage.layoutManager = linearLayoutManager
        mSelectedMediaAdapter = SelectedMediaAdapter(currActivity, arrSelectedMedia)
        rvSelectImage.adapter = mSelectedMediaAdapter
    }

    /**
     * Keeps only the last ten paths. For example, 25 paths give indexes 15 to 24 after the CAMERA
     * entry, so 11 items appear in the strip.
     */
    private fun setGalleryImage() {
        val arrShowImagePath = AppUtils.getAllShownImagesPath(currActivity)
        arrImagePath.add("CAMERA")
        if (arrShowImagePath.size > 10)
            arrImagePath.addAll(
                arrShowImagePath.subList(
                    arrShowImagePath.size - 10,
                    arrShowImagePath.size
                )
            )
        else
            arrImagePath.addAll(arrShowImagePath)
        Log.d("arrImageSize", "${arrImagePath.size}")
        rvImage.layoutManager =
            LinearLayoutManager(currActivity, LinearLayoutManager.HORIZONTAL, false)
        rvImage.adapter = ImageGalleryAdapter(currActivity, arrImagePath)
    }

    /**
     * The back arrow goes through onBackPressed, which just finishes the screen.
     */
    private fun setToolbar() {
        setSupportActionBar(llTop)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        llTop.navigationIcon =
            ContextCompat.getDrawable(MyApplication.appContext, R.drawable.ic_back)
        llTop.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Loads the profile photo from USER_IMAGE_URL plus the stored image name, with a fallback
     * drawable, and shows the user's name.
     */
    private fun setUserDetails() {
        val userDetails = AppPreferences.getInstance(MyApplication.appContext).userDetails
        user = userDetails
        val data = userDetails?.data
        if (data?.gender == "female") {
            val photoPath = Constants.USER_IMAGE_URL + data.image
            AppUtils.setPicassoImage(photoPath, ivUser, R.drawable.ic_female)
        } else {
            val photoPath = Constants.USER_IMAGE_URL + data?.image
            AppUtils.setPicassoImage(photoPath, ivUser, R.drawable.ic_female)
        }
        tvUserName.text = data?.name
    }

    /**
     * Sets the title and button text for the mode. An unmatched flag leaves the layout's own text.
     */
    private fun initializer() {
        if (sharePost != null) {
            when (flag) {
                1 -> {
                    tvTitle.text = getString(R.string.share_post)
                    tvShare.text = getString(R.string.share)
                }
                2 -> {
                    tvTitle.text = getString(R.string.edit_post)
                    tvShare.text = getString(R.string.edit)
                }
            }
        } else {
            tvTitle.text = getString(R.string.create_post)
            tvShare.text = getString(R.string.share)
        }
    }

    /**
     * Every click goes to onClick. The text watcher shows or hides the gallery strip.
     */
    private fun setListener() {
        llVisibility.setOnClickListener(this)
        ivHashtag.setOnClickListener(this)
        ivYoutubeLink.setOnClickListener(this)
        tvShare.setOnClickListener(this)
        ivPostVideo.setOnClickListener(this)
        tvPostVisibility.setOnClickListener(this)
        ivPostPhoto.setOnClickListener(this)
        ivPostGif.setOnClickListener(this)
        etPost.addTextChangedListener(textWatcher)
    }

    /**
     * The !! throws if the view is null.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.llVisibility -> {
                SelectPrivacyActivity.open(currActivity, prvcy, 1001)
            }
            R.id.tvPostVisibility -> {
                SelectPrivacyActivity.open(currActivity, prvcy, 1001)
            }
            // Share mode (flag 1) sends only when the text is not blank. Edit mode and create mode
            // send even an empty message.
            R.id.tvShare -> {
                if (sharePost != null) {
                    when (flag) {
                        1 -> {
                            val s: String = etPost.text.toString()
                            if (s.trim().isNotEmpty()) {
                                msg = etPost.text.toString().trim()
                                sharePost()
                            }
                        }
                        2 -> {
                            val s: String = etPost.text.toString()
                            msg = s.trim()
                            editPost()
                        }
                    }
                } else {
                    val s: String = etPost.text.toString()
                    msg = s.trim()
                    createPost()
                }
            }
            R.id.ivHashtag -> {
                // Inserts " #" at the cursor and then toggles the soft keyboard so the user can
                // type the tag.
                etPost.text?.insert(etPost.selectionStart, " #")
                inputMethodManager =
                    currActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.toggleSoftInput(
                    InputMethodManager.HIDE_NOT_ALWAYS,
                    0
                )
            }
            R.id.ivYoutubeLink -> {
                openDialog()
            }
            R.id.ivPostPhoto -> {
                CameraActivity.open(currActivity, 2, "uploads/media/image/", 1002)
            }
            R.id.ivPostGif -> {
                gifDialog()
            }
            R.id.ivPostVideo -> {
                // Request code 102 lets onRequestPermissionsResult open the picker once storage
                // access is granted.
                if (PermissionUtility.checkStoragePermission(currActivity, 102, null)) {
                    videoIntent()
                }
            }
        }
    }

    /**
     * Asks for a URL. Only a non-empty string that URLUtil accepts as valid is added, as a YouTube
     * media item, and then the dialog closes; any other input leaves the dialog open.
     */
    private fun openDialog() {
        val dialogBuilder = AlertDialog.Builder(currActivity)
        val inflater = currActivity.layoutInflater
        val dialogLangView =
            inflater.inflate(R.layout.dialog_enter_youtube_url, null)
        dialogBuilder.setView(dialogLangView)
        dialogBuilder.setCancelable(true)
        val dialog = dialogBuilder.show()
        dialogLangView.findViewById<ImageView>(R.id.ivClose)
            .setOnClickListener { dialog.dismiss() }
        dialogLangView.findViewById<TextView>(R.id.btnContinue).setOnClickListener {
            val s = dialogLangView.findViewById<EditText>(R.id.etEnterUrl).text.trim().toString()
            if (s.isNotEmpty() && URLUtil.isValidUrl(s)) {
                onYoutubeVideoUrl(s)
                dialog.dismiss()
            }
        }
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.window!!.setGravity(Gravity.CENTER)
        // A transparent window background lets the inflated layout set its own look.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }


    /**
     * Shows the gallery strip only while the post has no text and no selected media, and hides it
     * otherwise.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            // Acts only when the changed Editable has the same hash as the field's current text.
            if (s.hashCode() == (etPost.text?.hashCode() ?: 0)) {
                if (s.toString().isEmpty()) {
                    if (arrSelectedMedia.isEmpty()) {
                        rvImage.visibility = View.VISIBLE
                    } else {
                        rvImage.visibility = View.GONE
                    }
                } else {
                    rvImage.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Each media kind gets its own index counted from 0, while display_order is the item's
     * position in the whole list. For example, [image A, gif G, image B] gives image[0] with order
     * 0, image[1] with order 2 and gif[0] with order 1.
     */
    private fun createPost() {
        val filterGif = arrSelectedMedia.filter { it.is_gif == 1 }
        for (i in filterGif.indices) {
            val model = filterGif[i]
            gifMap["gif[$i][url]"] = model.directory
            gifMap["gif[$i][display_order]"] =
                arrSelectedMedia.indexOf(model).toString()
        }
        val filterImage = arrSelectedMedia.filter { it.is_image == 1 }
        for (i in filterImage.indices) {
            val model = filterImage[i]
            imageMap["image[$i][directory]"] = model.directory
            imageMap["image[$i][filename]"] = model.filename
            imageMap["image[$i][mime_type]"] = model.mime_type
            imageMap["image[$i][size]"] = model.size
            imageMap["image[$i][extension]"] = model.extension
            imageMap["image[$i][display_order]"] =
                arrSelectedMedia.indexOf(model).toString()
        }

        val filterYoutube = arrSelectedMedia.filter { it.is_youtube == 1 }
        for (i in filterYoutube.indices) {
            val model = filterYoutube[i]
            // YouTube and GIF items keep their URL in the directory field, as built by
            // onYoutubeVideoUrl and onGifSelected.
            youtubeMap["youtube[$i][url]"] = model.directory
            youtubeMap["youtube[$i][display_order]"] =
                arrSelectedMedia.indexOf(model).toString()
        }

        val filterVideo = arrSelectedMedia.filter { it.is_video == 1 }
        for (i in filterVideo.indices) {
            val model = filterVideo[i]
            // Filename, directory, size and duration were filled when the video was picked in the
            // 1003 branch.
            videoMap["video[$i][filename]"] = model.filename
            videoMap["video[$i][directory]"] = model.directory
            videoMap["video[$i][thumb]"] = "7f313831c4b6563dcb9f067787ac6f79505f.jpg"
            videoMap["video[$i][extension]"] = model.extension
            videoMap["video[$i][mime_type]"] = model.mime_type
            videoMap["video[$i][duration]"] = model.duration
            videoMap["video[$i][size]"] = model.size
            videoMap["video[$i][display_order]"] =
                arrSelectedMedia.indexOf(model).toString()
        }

        // Privacy, both friend-id lists, the message and all four maps go out in one request,
        // tagged with localId.
        val single =
            AppClient.client.createPost(
                AppSession.deviceId,
                AppSession.deviceType,
                AppSession.locale,
                prvcy,
                arrFriendsExcept,
                arrSpecificFriends,
                msg,
                imageMap,
                youtubeMap,
                videoMap,
                gifMap,
                localId
            )
        var clientResponse = ClientResponse<BaseResponse<Post>>()

        clientResponse.getRxResponse(
            disposable,
            single,
            currActivity,
            null,
            true,
            object : APIResponse<BaseResponse<Post>> {
                // A non-null response has the returned post completed with local fields and
                // stored, and then the screen closes. An exception here is only logged, and the
                // screen stays open.
                override fun onResponse(response: BaseResponse<Post>?) {
                    if (response != null) {
                        try {
                            val responsePost = response.data
                            PostMethods.insertPost(db, disposable, createLocalPost(responsePost))
                            finish()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
    }

    /**
     * Reshare request: it sends only the text, privacy, friend lists, the shared post's id and
     * localId, with no media maps.
     */
    private fun sharePost() {
        val single =
            AppClient.client.sharePost(
                AppSession.deviceId,
                AppSession.deviceType,
                AppSession.locale,
                prvcy,
                arrFriendsExcept,
                arrSpecificFriends,
                msg,
                sharePost?.id.toString(),
                localId
            )
        var clientResponse = ClientResponse<BaseResponse<Post>>()
        clientResponse.getRxResponse(
            disposable,
            single,
            currActivity,
            null,
            true,
            object : APIResponse<BaseResponse<Post>> {
                override fun onResponse(response: BaseResponse<Post>?) {
                    if (response != null) {
                        try {
                            val responsePost = response.data
                            // The stored copy takes its media and original* fields from sharePost,
                            // through createLocalSharedPost.
                            PostMethods.insertPost(
                                db,
                                disposable,
                                createLocalSharedPost(responsePost)
                            )
                            finish()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
    }

    /**
     * Fetches one page of GIF search results as raw JSON. From each result it takes the first
     * entry of "media", reads its "gif" object and uses Gson to turn it into a Gif, which it
     * appends to arrGif.
     */
    private fun callGif() {
        val single = AppClient.tenorClient
            .searchGif(keyword, "YOUR_TENOR_API_KEY", limit, next)
        val clientResponse = ClientResponse<String>()
        clientResponse.getRxResponse(disposable, single, currActivity, null, false, object :
            APIResponse<String> {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val jsonObject = JSONObject(response)
                    val jsonArray = jsonObject.optJSONArray("results")
                    // getInt throws if "next" is missing or not a number, before any result is
                    // read.
                    next = jsonObject.getInt("next")
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (j in 0 until jsonArray.length()) {
                            val result = jsonArray.optJSONObject(j)
                            if (result != null) {
                                val mediaArray = result.optJSONArray("media")
                                val firstMedia = mediaArray.optJSONObject(0)
                                // Results whose first media entry is missing are skipped.
                                if (firstMedia != null) {
                                    val gifObject = firstMedia.optJSONObject("gif")
                                    val gifTypeToken = object : TypeToken<Gif>() {

                                    }.type
                                    val gif = Gson().fromJson<Gif>(gifObject.toString(), gifTypeToken)
                                    arrGif.add(gif)
                                }
                            }
                        }
                    }
                    Log.e("arrGifSize:", "${arrGif.size}")
                }

            }
        })
    }

    /**
     * Disposes the CompositeDisposable that every request and database call was given.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    /**
     * Back closes the screen without saving the draft or asking to confirm.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Builds a fresh full-screen dialog on each call. It lists arrGif in a two-column grid, and
     * its search box filters that list through the adapter.
     */
    private fun gifDialog() {
        // Kept in the field so that onGifSelected can dismiss it.
        dialog = Dialog(currActivity, R.style.DialogAnimationStyle)
        val layoutInflater = currActivity.layoutInflater
        dialogView = layoutInflater.inflate(R.layout.dialog_list, null)
        dialog?.setContentView(dialogView)
        dialogView.findViewById<TextView>(R.id.tvDialogTitle).text = getString(R.string.GIF)
        dialogView.findViewById<EditText>(R.id.etSearch).hint = getString(R.string.search_gif)
        val layoutManager = GridLayoutManager(currActivity, 2)
        dialogView.findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        mGifAdapters =
            GifAdapters(currActivity, arrGif)
        dialogView.findViewById<RecyclerView>(R.id.recycler).adapter = mGifAdapters
        dialogView.findViewById<RecyclerView>(R.id.recycler)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                }
            })
        dialogView.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            dialog?.dismiss()
        }
        dialogView.findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // filter the gif list by the search input
                mGifAdapters.getFilter()!!.filter(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        dialogView.findViewById<SwipeRefreshLayout>(R.id.refresh)
            .setOnRefreshListener {
            }
        val window = dialog?.window
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setGravity(Gravity.BOTTOM)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.show()
    }

    private fun videoIntent() {
        val intent = Intent()
        intent.type = "video/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Video"), 1003)
    }

    /**
     * Crops a local image file into a new jpg, named by the current time, in the app's external
     * Downloads folder, and picks the aspect ratio from the image's shape. For example, 3000 wide
     * by 4000 high is taller than wide and gets 9:16, while 1000 by 1000 is not and gets 4:3. The
     * crop result comes back as UCrop.REQUEST_CROP.
     */
    fun onSelectImage(uriString: String) {
        val sourceFile = File(uriString)
        val croppedFile =
            File(currActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "${System.currentTimeMillis()}" + ".jpg")

        val uri = Uri.fromFile(sourceFile)
        val imageSize = getImageSize(uri)
        // getImageSize returns [height, width].
        val height = imageSize[0]
        val width = imageSize[1]
        // Portrait images (height > width) are cropped 9:16, others 4:3
        if (height > width) {
            // withMaxResultSize caps the output at 1024 pixels on each side.
            UCrop.of(Uri.fromFile(sourceFile), Uri.fromFile(croppedFile))
                .withAspectRatio(9f, 16f)
                .withMaxResultSize(1024, 1024)
                .start(currActivity)
        } else {
            UCrop.of(Uri.fromFile(sourceFile), Uri.fromFile(croppedFile))
                .withAspectRatio(4f, 3f)
                .withMaxResultSize(1024, 1024)
                .start(currActivity)
        }


    }

    /**
     * Reads only the image bounds: with inJustDecodeBounds set, no pixels are loaded and only
     * outHeight and outWidth are filled in.
     */
    private fun getImageSize(uri: Uri): ArrayList<Int> {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // uri.path gives a usable file path here because the caller builds the Uri with
        // Uri.fromFile.
        val file = File(uri.path)
        BitmapFactory.decodeFile(file.absolutePath, options)
        val imageHeight = options.outHeight
        val imageWidth = options.outWidth
        val arr = ArrayList<Int>()
        Log.d("image_dimension", "heigh:" + imageHeight + "\nwidth:" + imageWidth)
        arr.add(imageHeight)
        arr.add(imageWidth)
        return arr
    }

    /**
     * Sends each result to its branch: 1001 is the privacy picker, 1002 the camera,
     * UCrop.REQUEST_CROP the crop output and 1003 the video picker. Every branch ignores cancelled
     * results and null data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1001 -> {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    val privacy = data.getStringExtra("privacy")
                    // The !! throws if the picker returned no privacy string.
                    this.prvcy = privacy!!
                    // Plain privacies clear both friend lists. The two friend-based privacies
                    // rebuild only their own list from the returned friends.
                    if (this.prvcy == Constants.PRIVACY_FRIENDS) {
                        findViewById<ImageView>(R.id.ivPostVisibility).setImageResource(R.drawable.ic_friend_visibility)
                        arrFriendsExcept.clear()
                        arrSpecificFriends.clear()
                    } else if (this.prvcy == Constants.PRIVACY_ONLY_ME) {
                        findViewById<ImageView>(R.id.ivPostVisibility).setImageResource(R.drawable.ic_password)
                        arrFriendsExcept.clear()
                        arrSpecificFriends.clear()
                    } else if (this.prvcy == Constants.PRIVACY_PUBLIC) {
                        findViewById<ImageView>(R.id.ivPostVisibility).setImageResource(R.drawable.ic_web)
                        arrFriendsExcept.clear()
                        arrSpecificFriends.clear()
                    } else if (this.prvcy == Constants.PRIVACY_FRIENDS_EXCEPT) {
                        findViewById<ImageView>(R.id.ivPostVisibility).setImageResource(R.drawable.except_share_post)
                        val arrSelectedFriends: ArrayList<Friend> =
                            data.getSerializableExtra("arrSelectedFriend") as java.util.ArrayList<Friend>
                        arrFriendsExcept.clear()
                        for (i in arrSelectedFriends) {
                            // Each friend must have an id; a null id throws.
                            arrFriendsExcept.add(i.id!!)
                        }
                    } else if (this.prvcy == Constants.PRIVACY_SPECIFIC_FRIENDS) {
                        findViewById<ImageView>(R.id.ivPostVisibility).setImageResource(R.drawable.ic_profile)
                        val arrSelectedFriends: ArrayList<Friend> =
                            data.getSerializableExtra("arrSelectedFriend") as java.util.ArrayList<Friend>
                        arrSpecificFriends.clear()
                        for (i in arrSelectedFriends) {
                            arrSpecificFriends.add(i.id!!)
                        }
                    }
                    // Updates the label to match the new prvcy.
                    setPrivacy()
                }
            }
            1002 -> {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    // The camera returns a URI string. This branch always crops at 4:3, while
                    // onSelectImage picks the ratio from the image's shape.
                    val path: String? = data.getStringExtra("uri")
                    val croppedFile =
                        File(currActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "${System.currentTimeMillis()}" + ".jpg")

                    UCrop.of(Uri.parse(path), Uri.fromFile(croppedFile))
                        .withAspectRatio(4f, 3f)
                        .withMaxResultSize(1024, 1024)
                        .start(currActivity)

                }
            }
            UCrop.REQUEST_CROP -> {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    // The cropped file becomes an image Media with loading set, named by
                    // getFileNameForAWS, and is added at the end of the list.
                    val resultUri = UCrop.getOutput(data)
                    val imagePath: String? = resultUri?.path
                    val file = File(imagePath)
                    val filename = AppUtils.getFileNameForAWS(file)
                    val mimeType = AppUtils.getMimeType(file)!!
                    val size = AppUtils.getFileSize(currActivity, file).toString()
                    val directory = "uploads/media/image"
                    val duration = ""
                    val extension = "jpg"
                    val is_gif = 0
                    val is_image = 1
                    val is_video = 0
                    val is_youtube = 0
                    val loading = true
                    val thumb = ""
                    // Media arguments, in order: directory, duration, extension, filename, is_gif,
                    // is_image, is_video, is_youtube, mimeType, size, thumb, loading and file.
                    val selectModel = Media(
                        directory, duration, extension, filename, is_gif,
                        is_image, is_video, is_youtube, mimeType, size, thumb, loading, file
                    )
                    // Added before the upload starts, so the item shows in its loading state while
                    // the upload runs.
                    arrSelectedMedia.add(selectModel)
                    rvSelectImage.scrollToPosition(arrSelectedMedia.size - 1)
                    mSelectedMediaAdapter.notifyDataSetChanged()
                    checkArraySize()
                    // Sharing stays disabled while any upload runs. Each callback counts its upload
                    // done, whether it returned a file name or failed, and the last turns it back on.
                    uploads++
                    tvShare.isEnabled = false
                    // Uploads under the same filename stored in the Media, so the callback can
                    // find the item by the name it gets back.
                    UploadAWSFile.uploadFile(
                        currActivity,
                        file,
                        filename,
                        "uploads/media/image/",
                        object : AWSResponseListener {
                            override fun onResponse(data: Any?) {
                                uploads--
                                tvShare.isEnabled = uploads == 0
                                if (data != null) {
                                    val fileName = data as String
                                    // Every media item with that filename stops loading. A failed
                                    // upload leaves its item loading and only shows a toast.
                                    arrSelectedMedia.filter { it.filename == fileName }
                                        .forEach { it.isLoading = false }
                                    mSelectedMediaAdapter.notifyDataSetChanged()
                                } else {
                                    AppUtils.showToast(
                                        currActivity,
                                        getString(R.string.we_are_facing_some_issue), true
                                    )
                                }
                            }
                        })
                }
            }
            // Turns the picked content into a file path, then builds a video Media with its
            // duration and uploads it to the video folder, using the same counting and callback as
            // the image branch.
            1003 -> {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    val uri = data.data
                    val filePath: String? = ImageUtils.getFilePath(this, data.data)
                    val videoPath = File(currActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "KZ_${System.currentTimeMillis()}_${user?.data?.id}"+".mp4")
                    val file = File(filePath)
                    val filename = AppUtils.getFileNameForAWS(file)
                    val duration = AppUtils.getVideoDuration(currActivity,file)
                    val mimeType = AppUtils.getMimeType(file)!!
                    val size = AppUtils.getFileSize(currActivity, file).toString()
                    val directory = "uploads/media/video"
                    val extension = "mp4"
                    val is_gif = 0
                    val is_video = 1
                    val is_image = 0
                    val is_youtube = 0
                    val loading = true
                    val thumb = ""
                    val selectModel = Media(
                        directory, duration, extension, filename, is_gif,
                        is_image, is_video, is_youtube, mimeType, size, thumb, loading, file
                    )
                    arrSelectedMedia.add(selectModel)
                    rvSelectImage.scrollToPosition(arrSelectedMedia.size - 1)
                    mSelectedMediaAdapter.notifyDataSetChanged()
                    checkArraySize()
                    uploads++
                    tvShare.isEnabled = false
                    UploadAWSFile.uploadFile(
                        currActivity,
                        file,
                        filename,
                        "uploads/media/video/",
                        object : AWSResponseListener {
                            override fun onResponse(data: Any?) {
                                uploads--
                                tvShare.isEnabled = uploads == 0
                                if (data != null) {
                                    val fileName = data as String
                                    arrSelectedMedia.filter { it.filename == fileName }
                                        .forEach { it.isLoading = false }
                                    mSelectedMediaAdapter.notifyDataSetChanged()
                                } else {
                                    AppUtils.showToast(
                                        currActivity,
                                        getString(R.string.we_are_facing_some_issue), true
                                    )
                                }
                            }
                        })
                }
            }
        }
    }

    /**
     * Returns the external image collection when external storage is mounted, and the internal one
     * otherwise.
     */
    private fun getUri(): Uri {
        val state: String = Environment.getExternalStorageState()
        if (!state.equals(Environment.MEDIA_MOUNTED, ignoreCase = true)) {
            return MediaStore.Images.Media.INTERNAL_CONTENT_URI
        }

        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }

    /**
     * Adds a chosen GIF URL as a gif Media that is not loading, with no file and no upload, then
     * closes the GIF dialog and hides the gallery strip.
     */
    fun onGifSelected(url: String) {
        val selectModel = Media(url, "", "", "", 1, 0, 0,
            0, "", "", "", false, null)
        arrSelectedMedia.add(selectModel)
        rvSelectImage.scrollToPosition(arrSelectedMedia.size - 1)
        mSelectedMediaAdapter.notifyDataSetChanged()
        dialog?.dismiss()
        checkArraySize()
    }

    /**
     * Fills in the server's post with the fields the local feed needs: privacy, one 0 or 1 flag
     * per media kind found in arrSelectedMedia, a hashtag flag if msg contains "#", zero counts,
     * the current user as author and the whole media list serialized by MediaConverters. It
     * changes and returns the same instance. For example, [image, youtube] sets itIsImage and
     * itIsYoutube to 1 and sets the video and gif flags to 0.
     */
    private fun createLocalPost(post: Post): Post {
        post.privacy = prvcy
        post.itIsShared = 0
        post.itIsVideo = if (arrSelectedMedia.filter { it.is_video == 1 }.isNotEmpty()) 1 else 0
        post.itIsGif = if (arrSelectedMedia.filter { it.is_gif == 1 }.isNotEmpty()) 1 else 0
        post.itIsYoutube =
            if (arrSelectedMedia.filter { it.is_youtube == 1 }.isNotEmpty()) 1 else 0
        post.itIsImage = if (arrSelectedMedia.filter { it.is_image == 1 }.isNotEmpty()) 1 else 0
        post.itIsHashtag = if (msg.contains("#")) 1 else 0
        post.likes = 0
        post.likeData = null
        post.shares = 0
        post.comments = 0
        post.reportData = null
        post.message = msg
        post.userId = user?.data?.id
        post.postedBy = user?.data?.name
        post.postedByImage = user?.data?.image
        post.postedByGender = user?.data?.gender
        post.strMedia = MediaConverters.fromList(arrSelectedMedia)
        return post
    }

    /**
     * Like createLocalPost, but the post is marked as shared, and its media and original* fields
     * are copied from sharePost so the local row shows the reshared content. The media flags still
     * read arrSelectedMedia, which the hidden media controls leave empty in share mode.
     */
    private fun createLocalSharedPost(post: Post): Post {
        post.privacy = prvcy
        post.itIsShared = 1
        post.itIsVideo = if (arrSelectedMedia.filter { it.is_video == 1 }.isNotEmpty()) 1 else 0
        post.itIsGif = if (arrSelectedMedia.filter { it.is_gif == 1 }.isNotEmpty()) 1 else 0
        post.itIsYoutube =
            if (arrSelectedMedia.filter { it.is_youtube == 1 }.isNotEmpty()) 1 else 0
        post.itIsImage = if (arrSelectedMedia.filter { it.is_image == 1 }.isNotEmpty()) 1 else 0
        post.itIsHashtag = if (msg.contains("#")) 1 else 0
        post.likes = 0
        post.likeData = null
        post.shares = 0
        post.comments = 0
        post.reportData = ""
        post.message = msg
        post.userId = user?.data?.id
        post.postedBy = user?.data?.name
        post.postedByImage = user?.data?.image
        post.postedByGender = user?.data?.gender
        // The !! throws if the shared post has no serialized media.
        post.strMedia = sharePost?.strMedia!!
        post.originalCreatedAt = sharePost?.createdAt
        post.originalMessage = sharePost?.message
        post.originalPostedByImage = sharePost?.postedByImage
        post.originalPrivacy = sharePost?.privacy
        post.originalUserId = sharePost?.userId
        post.originalPostedBy = sharePost?.postedBy
        return post
    }


    /**
     * Stores the URL in directory with is_youtube set to 1, loading off and no file, so nothing is
     * uploaded.
     */
    private fun onYoutubeVideoUrl(url: String) {
        val selectModel = Media(
            url, "", "", "", 0, 0, 0,
            1, "", "", "", false, null
        )
        arrSelectedMedia.add(selectModel)
        rvSelectImage.scrollToPosition(arrSelectedMedia.size - 1)
        mSelectedMediaAdapter.notifyDataSetChanged()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 101 || requestCode == 102) {
            // For request 101 (camera and storage) or 102 (storage alone, for the video button),
            // none of the results may be denied. When they are granted, this repeats the gallery
            // setup and the camera or video launch that getExtra skipped while permission was
            // missing, or opens the video picker the button asked for.
            if (grantResults.isNotEmpty() && grantResults.all { it != PackageManager.PERMISSION_DENIED }) {
                setGalleryImage()
                // For 102 only the video picker opens; the "type" extra is read only for 101.
                if (requestCode == 102) videoIntent()
                else if (intent.hasExtra("type")) {
                    val type = intent.getIntExtra("type", 0)
                    if (type == 1) {
                        CameraActivity.open(currActivity, 2, "uploads/media/image/", 1002)
                    } else if (type == 2) {
                        videoIntent()
                    }

                }
            }
        }
    }

    /**
     * Shows the gallery strip only while no media is selected. Unlike the text watcher, it ignores
     * the post text.
     */
    private fun checkArraySize() {
        if (arrSelectedMedia.isNotEmpty()) {
            rvImage.visibility = View.GONE
        } else {
            rvImage.visibility = View.VISIBLE
        }
    }

    /**
     * Sends only the new message and the post id. On success it updates the stored message in Room
     * and returns it under "message" with RESULT_OK; the caller gets it only when the screen was
     * opened through the requestCode form of open.
     */
    private fun editPost() {
        val single =
            AppClient.client.updatePost(
                AppSession.deviceId,
                AppSession.deviceType,
                AppSession.locale,
                msg,
                sharePost?.id.toString()
            )
        var clientResponse = ClientResponse<BaseResponse<Blank>>()
        clientResponse.getRxResponse(
            disposable,
            single,
            currActivity,
            null,
            true,
            object : APIResponse<BaseResponse<Blank>> {
                override fun onResponse(response: BaseResponse<Blank>?) {
                    if (response != null) {
                        try {
                            // The !! throws if the edited post has no id, and that exception is
                            // caught and logged below.
                            PostMethods.updatePostMessage(db, disposable, sharePost?.id!!, msg)
                            val returnIntent = Intent()
                            returnIntent.putExtra("message", msg)
                            setResult(Activity.RESULT_OK, returnIntent)
                            finish()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
    }
}
