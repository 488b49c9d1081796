/*
 * Binds a list of Post objects into feed rows for a RecyclerView, showing each post's author, text
 * with bold red hashtags, relative time, privacy icon, counts, media and like state. A post with
 * itIsShared equal to 1 fills a nested block with the original author, message, media and time,
 * while any other post fills the top-level media area. Each view holder attaches its click
 * listeners once, when it is created, and looks up the post by adapterPosition at tap time to open
 * the detail, likes, profile, share and media screens. Tapping like toggles the current user's id
 * in the post's JSON likeData and adjusts the count. It then saves the post through
 * PostMethods.insertPost, sends a like or dislike request that shares the given
 * CompositeDisposable, and rebinds the row.
 */
package com.taltadex.kidzoon.adapters

import android.app.Activity
import android.graphics.Typeface
import android.text.style.StyleSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.siyamed.shapeimageview.RoundedImageView
import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.DbMethods.PostMethods
import com.taltadex.kidzoon.Room.TypeConverters.MediaConverters
import com.taltadex.kidzoon.activities.CreatePostActivity
import com.taltadex.kidzoon.activities.FeedDetailActivity
import com.taltadex.kidzoon.activities.HomeActivity
import com.taltadex.kidzoon.activities.LikesActivity
import com.taltadex.kidzoon.activities.MyProfileActivity
import com.taltadex.kidzoon.activities.VideoPlayerActivity
import com.taltadex.kidzoon.activities.YoutubeVideoActivity
import com.taltadex.kidzoon.fragments.FeedsFragment
import com.taltadex.kidzoon.fragments.TimelineFragment
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Media
import com.taltadex.kidzoon.models.Post
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.GetTimeAgo
import com.taltadex.kidzoon.utils.MyApplication
import com.taltadex.kidzoon.utils.PictureZoomer.PhotoFullPopupWindow
import com.taltadex.kidzoon.utils.YoutubeHelper
import com.volokh.danylo.hashtaghelper.HashTagHelper

import io.github.armcha.autolink.AutoLinkTextView
import io.github.armcha.autolink.MODE_HASHTAG
import io.reactivex.disposables.CompositeDisposable

import org.json.JSONArray

/**
 * arrFeeds is read by index on every bind and every click, so any change to the list must be
 * announced to the adapter. The disposable, activity and fragment are handed to the database save
 * and the network helper.
 */
class FeedsAdapter(var disposable: CompositeDisposable,
                   var currActivity: Activity,
                   var currFragment: Fragment,
                   var arrFeeds: ArrayList<Post>
) : RecyclerView.Adapter<FeedsAdapter.MyViewHolder>() {

    /**
     * Used only by the like toggle to store the changed post; it is dereferenced with !! there.
     */
    var db = AppDatabase.getAppDataBase(MyApplication.getAppContext())
    /**
     * Read once when the adapter is built; the click listeners compare post owners against this
     * copy, while onBindViewHolder reads the preferences again for each row.
     */
    var user = AppPreferences.getInstance(MyApplication.getAppContext()).userDetails
    private var mTextHashTagHelper: HashTagHelper? = null


    /**
     * Builds a popup from the feed_post_popup_menu resource, anchored to the given view and
     * aligned to its bottom end.
     */
    private fun showMenu(itemView: View) {
        val popup = MenuBuilder(currActivity)
        MenuInflater(currActivity).inflate(R.menu.feed_post_popup_menu, popup)
        val menuHelper = MenuPopupHelper(currActivity, popup, itemView, false, R.attr.actionOverflowMenuStyle, R.style.AppTheme)
        menuHelper.setGravity(Gravity.BOTTOM or Gravity.END)
        menuHelper.show()

    }

    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val rowView = LayoutInflater.from(parent.context).inflate(R.layout.row_feeds, parent, false)
        return MyViewHolder(rowView)
    }

    override fun getItemCount(): Int {
        return arrFeeds.size
    }

    /**
     * Holders are recycled, so every view this method touches is set on both sides of each
     * condition. Otherwise a row would keep the shared block, media or like colour of the post it
     * showed before.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = arrFeeds[position]


        // Fetched on each bind so the like state reflects whoever is logged in now; inside this
        // method it shadows the field.
        val user = AppPreferences.getInstance(MyApplication.getAppContext()).userDetails

        // Type 0 fills the top-level author block from the post's own author fields.
        setUserInfo(holder.itemView.findViewById(R.id.ivUser),
                holder.itemView.findViewById(R.id.tvPostedBy),
                holder.itemView.findViewById(R.id.tvDescription),
                0,
                model
        )

        // createdAt must not be null, because !! throws otherwise. It is turned into a timestamp
        // and then into relative text.
        holder.itemView.findViewById<TextView>(R.id.tvTimePlace).text = GetTimeAgo.getTimeAgo(AppUtils.convertDatetimeToTimeStamp(model.createdAt!!), currActivity)


        // A null itIsShared counts as a normal post.
        if (model.itIsShared != null && model.itIsShared == 1) {
            // This hides rlMedia, so a shared post's media appears only inside rlSharedMedia.
            prepareUIForSharedPost(holder);
            setUserInfo(holder.itemView.findViewById(R.id.ivSharedUser),
                    holder.itemView.findViewById(R.id.tvSharedPostedBy),
                    holder.itemView.findViewById(R.id.tvSharedDescription),
                    1,
                    model)

            setMedia(
                    holder.itemView.findViewById(R.id.rlSharedMedia),
                    holder.itemView.findViewById<RecyclerView>(R.id.rvSharedMedia),
                    holder.itemView.findViewById<ImageView>(R.id.ivSharedSingleImage),
                    holder.itemView.findViewById<ImageView>(R.id.ivSharedPlay),
                    model
            );

            // Shared posts also need originalCreatedAt, which is forced with !!.
            holder.itemView.findViewById<TextView>(R.id.tvSharedTimePlace).text = GetTimeAgo.getTimeAgo(AppUtils.convertDatetimeToTimeStamp(model.originalCreatedAt!!), currActivity)

        } else {
            // Shows rlMedia again and hides the shared block, undoing any earlier shared-post bind
            // on this holder.
            prepareUIForNormalPost(holder)
            setMedia(
                    holder.itemView.findViewById(R.id.rlMedia),
                    holder.itemView.findViewById<RecyclerView>(R.id.rvMedia),
                    holder.itemView.findViewById<RoundedImageView>(R.id.ivSingleImage),
                    holder.itemView.findViewById<ImageView>(R.id.ivPlay),
                    model
            )

        }

        // A privacy value outside these five constants sets no image, so the icon keeps whatever
        // it already held.
        when (model.privacy) {
            Constants.PRIVACY_PUBLIC -> holder.itemView.findViewById<ImageView>(R.id.ivVisibility).setImageResource(R.drawable.ic_web)
            Constants.PRIVACY_FRIENDS -> holder.itemView.findViewById<ImageView>(R.id.ivVisibility)
                    .setImageResource(R.drawable.ic_friend_visibility)
            Constants.PRIVACY_ONLY_ME -> holder.itemView.findViewById<ImageView>(R.id.ivVisibility)
                    .setImageResource(R.drawable.ic_password)
            Constants.PRIVACY_FRIENDS_EXCEPT -> holder.itemView.findViewById<ImageView>(R.id.ivVisibility)
                    .setImageResource(R.drawable.except_share_post)
            Constants.PRIVACY_SPECIFIC_FRIENDS -> holder.itemView.findViewById<ImageView>(R.id.ivVisibility)
                    .setImageResource(R.drawable.ic_profile)

        }

        holder.itemView.findViewById<TextView>(R.id.tvTotalComments).text = (model.comments.toString() + " ") + currActivity.getString(R.string.comment)
        holder.itemView.findViewById<TextView>(R.id.tvTotalLikes).text = (model.likes.toString() + " ") + currActivity.getString(R.string.likes)
        holder.itemView.findViewById<TextView>(R.id.tvTotalShares).text = (model.shares.toString() + " ") + currActivity.getString(R.string.shares)


        // likeData holds a JSON array of the ids of users who liked the post, for example
        // "[12,45]".
        if (model.likeData != null) {
            //Converting likeData string to JsonArray
            val array = JSONArray(model.likeData)
            Log.d("Str", array.toString())
            val intList = ArrayList<Int>()
            for (i in 0 until array.length()) {
                intList.add(array.getInt(i))

            }

            var isLikedByMe = false
            // If the user or its id is null, no element matches and the post shows as not liked.
            // Example: with "[12,45]" and a user id of 45, the loop stops at the second element
            // and the heart turns red.
            for (i in intList) {
                if (i == user?.data?.id) {
                    isLikedByMe = true
                    break
                }
            }

            // Both branches set the same label; only the icon and the text colour change.
            if (isLikedByMe) {
                holder.itemView.findViewById<ImageView>(R.id.btnLikes)
                        .setImageResource(R.drawable.ic_like)

                holder.itemView.findViewById<TextView>(R.id.tvLikes).text = currActivity.getString(R.string.like)
                holder.itemView.findViewById<TextView>(R.id.tvLikes)
                        .setTextColor(ContextCompat.getColor(currActivity, R.color.colorRed))

            } else {
                holder.itemView.findViewById<ImageView>(R.id.btnLikes)
                        .setImageResource(R.drawable.ic_like_unselect)

                holder.itemView.findViewById<TextView>(R.id.tvLikes).text = currActivity.getString(R.string.like)
                holder.itemView.findViewById<TextView>(R.id.tvLikes)
                        .setTextColor(ContextCompat.getColor(currActivity, R.color.colorDarkGrey))

            }

        } else {
            holder.itemView.findViewById<ImageView>(R.id.btnLikes)
                    .setImageResource(R.drawable.ic_like_unselect)

            holder.itemView.findViewById<TextView>(R.id.tvLikes).text = currActivity.getString(R.string.like)
            holder.itemView.findViewById<TextView>(R.id.tvLikes)
                    .setTextColor(ContextCompat.getColor(currActivity, R.color.colorDarkGrey))

        }

    }

    /**
     * An empty strMedia hides the whole container. Exactly one item is shown in the single image
     * view. Any other parsed result goes to a two-column grid.
     */
    private fun setMedia(rlMedia: RelativeLayout, rvMedia: RecyclerView, ivSingleImage: ImageView, ivPlay: ImageView, model: Post) {
        if (model.strMedia.isNotEmpty()) {
            rlMedia.visibility = View.VISIBLE
            val media = MediaConverters.toList(model.strMedia)
            // media can be null, so the safe call sends a null result to the grid branch rather
            // than the single-item one.
            if (media?.size == 1) {
                rvMedia.visibility = View.GONE
                val mediaModel = media[0]
                // The flags are tested in the order image, GIF, video, YouTube, and the first one
                // equal to 1 decides how the item loads.
                if (mediaModel.is_image == 1) {
                    ivSingleImage.visibility = View.VISIBLE
                    ivPlay.visibility = View.GONE
                    // Still images are built from MEDIA_IMAGE_URL plus the filename.
                    Glide.with(MyApplication.getAppContext())
                            .load(Constants.MEDIA_IMAGE_URL + mediaModel.filename)
                            .placeholder(R.drawable.post_placeholder)
                            .into(ivSingleImage)


                } else if (mediaModel.is_gif == 1) {
                    ivSingleImage.visibility = View.VISIBLE
                    ivPlay.visibility = View.GONE
                    // GIFs load from the directory field rather than a base URL plus filename, and
                    // they are decoded as animated GIFs.
                    Glide.with(MyApplication.getAppContext())
                            .asGif()
                            .load(mediaModel.directory.toString())
                            .centerCrop()
                            .placeholder(R.drawable.post_placeholder)
                            .into(ivSingleImage)


                } else if (mediaModel.is_video == 1) {
                    ivSingleImage.visibility = View.VISIBLE
                    ivPlay.visibility = View.VISIBLE
                    // asBitmap on the video URL has Glide load a still frame as the thumbnail, and
                    // the play overlay stays visible.
                    Glide.with(MyApplication.getAppContext())
                            .asBitmap()
                            .load(Constants.MEDIA_VIDEO_URL + mediaModel.filename)
                            .centerCrop()
                            .placeholder(R.drawable.video_background)
                            .into(ivSingleImage)


                } else if (mediaModel.is_youtube == 1) {
                    ivSingleImage.visibility = View.VISIBLE
                    ivPlay.visibility = View.VISIBLE

                    // The thumbnail address is derived from the stored YouTube link in directory.
                    val id = YoutubeHelper.getThumbnailUrl(mediaModel.directory);
                    Glide.with(currActivity)
                            .load(id)
                            .centerCrop()
                            .into(ivSingleImage)


                }


            } else {
                // The single image and the play overlay are hidden so that only the grid shows.
                rvMedia.visibility = View.VISIBLE
                ivSingleImage.visibility = View.GONE
                ivPlay.visibility = View.GONE

                // A new layout manager and a new PostMediaAdapter are made on every bind; the post
                // id is passed along with the list.
                rvMedia.layoutManager = GridLayoutManager(currActivity, 2)
                rvMedia.adapter = PostMediaAdapter(currActivity, media as ArrayList<Media>, model.id!!)

            }

        } else {
            // Hiding the container also hides the grid and the single image inside it.
            rlMedia.visibility = View.GONE
        }

    }


    /**
     * type 0 reads the post's own author fields; any other value reads the original author fields
     * of a shared post.
     */
    private fun setUserInfo(imageView: ImageView, tvPostedBy: TextView, tvDescription: AutoLinkTextView, type: Int, model: Post) {

        var imageUrl = ""
        var postedBy = ""
        var message: String? = null
        var gender: String? = null


        if (type == 0) {
            //For Normal Post
            imageUrl = Constants.USER_IMAGE_URL + model.postedByImage
            // gender is set only for type 0. For shared posts it stays null, so the male
            // placeholder is always used there.
            gender = model.postedByGender
            // postedBy, and originalPostedBy below, must not be null.
            postedBy = model.postedBy!!
            message = model.message

        } else {
            //For Shared Post
            imageUrl = Constants.USER_IMAGE_URL + model.originalPostedByImage
            postedBy = model.originalPostedBy!!
            message = model.originalMessage
        }

        // Only the exact string "female" picks the female placeholder; any other value, including
        // null, gets the male one. override(40, 40) has Glide decode the avatar at 40 by 40
        // pixels.
        if (gender == "female") {
            Glide.with(currActivity)
                    .load(imageUrl)
                    .override(40, 40)
                    .placeholder(R.drawable.ic_female)
                    .into(imageView)

        } else {
            Glide.with(currActivity)
                    .load(imageUrl)
                    .override(40, 40)
                    .placeholder(R.drawable.ic_male)
                    .into(imageView)

        }

        tvPostedBy.text = postedBy

        // The text is cleared so that a recycled row does not keep the previous post's message.
        if (message.isNullOrEmpty()) {
            tvDescription.text = ""


        } else {

            // Hashtag mode, a bold span and the red colour are set before the text is assigned, so
            // the tags are styled as it renders.
            tvDescription.addAutoLinkMode(MODE_HASHTAG)
            tvDescription.addSpan(MODE_HASHTAG, StyleSpan(Typeface.BOLD))
            tvDescription.setHashTagModeColor(ContextCompat.getColor(currActivity, R.color.colorRed))
            tvDescription.text = message
            // The handler builds a description, which is the original text alone or both forms
            // when the library transformed it. It only writes that description to the log.
            tvDescription.onAutoLinkClick {
                val isOriginalText = it.originalText == it.transformedText
                val textMessage = if(isOriginalText){
                    it.originalText
                }else {
                    "Original text - " +
                            it.originalText + " \n\n" +
                            "Transformed text - " +
                            it.transformedText
                }

                // url is the original text when the clicked link is a hashtag, and null for any
                // other mode.
                val url = (it.mode as? MODE_HASHTAG)?.let { linkMode ->
                    it.originalText
                }
                Log.e("text:", "url:" + url + "," + "message:" + textMessage)

            }
        }

    }


    /**
     * Returns the default type, so every row uses the single row_feeds layout.
     */
    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    /**
     * Shows the nested shared block and hides the top-level media area.
     */
    private fun prepareUIForSharedPost(holder: MyViewHolder) {
        holder.itemView.findViewById<LinearLayout>(R.id.llShared).visibility = View.VISIBLE
        holder.itemView.findViewById<RelativeLayout>(R.id.rlMedia).visibility = View.GONE
    }

    /**
     * The reverse of prepareUIForSharedPost; each bind calls exactly one of the two.
     */
    private fun prepareUIForNormalPost(holder: MyViewHolder) {
        holder.itemView.findViewById<LinearLayout>(R.id.llShared).visibility = View.GONE
        holder.itemView.findViewById<RelativeLayout>(R.id.rlMedia).visibility = View.VISIBLE
    }


    /**
     * Inner so the listeners can reach arrFeeds, currActivity and the like helpers. Listeners are
     * attached once here and read arrFeeds[adapterPosition] at tap time, so they follow whatever
     * post the holder shows now.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {


            // Options are passed to managePostDialog on FeedsFragment or TimelineFragment; under
            // any other fragment the tap does nothing.
            itemView.findViewById<ImageView>(R.id.btn_Options).setOnClickListener {
                val model = arrFeeds[adapterPosition]
                when (currFragment) {
                    is FeedsFragment -> (currFragment as FeedsFragment).managePostDialog(model)
                    is TimelineFragment -> (currFragment as TimelineFragment).managePostDialog(model)
                }
            }

            // The likes count opens the list of likers for this post id.
            itemView.findViewById<TextView>(R.id.tvTotalLikes).setOnClickListener {
                LikesActivity.open(currActivity, arrFeeds[adapterPosition].id!!)
            }

            // Only the top-level single image gets a listener. It acts on the first media item and
            // checks video first, then image, YouTube and GIF.
            itemView.findViewById<RoundedImageView>(R.id.ivSingleImage).setOnClickListener {
                val list = MediaConverters.toList(arrFeeds[adapterPosition].strMedia)

                if (list!!.isNotEmpty()) {
                    val mediaModel = list[0]
                    when {
                        mediaModel.is_video == 1 -> {
                            val path = Constants.MEDIA_VIDEO_URL + mediaModel.filename
                            VideoPlayerActivity.open(currActivity, path)

                        }
                        mediaModel.is_image == 1 -> {
                            val path = Constants.MEDIA_IMAGE_URL + mediaModel.filename
                            PhotoFullPopupWindow(itemView, path)

                        }

                        mediaModel.is_youtube == 1 -> {
                            // The video id is taken from the stored link in directory and forced
                            // with !!, so a link it cannot parse throws.
                            val id = YoutubeHelper.extractVideoIdFromUrl(mediaModel.directory);
                            YoutubeVideoActivity.open(currActivity, id!!)

                        }

                        mediaModel.is_gif == 1 -> {
                            // As in setMedia, the GIF path is the directory value itself.
                            val path = mediaModel.directory
                            PhotoFullPopupWindow(itemView, path)

                        }

                    }

                }
            }
            // Opens the post composer with this post and the value 1.
            itemView.findViewById<ImageView>(R.id.ivShare).setOnClickListener {
                CreatePostActivity.open(currActivity, arrFeeds[adapterPosition], 1)

            }


            // Tapping anywhere else on the row opens the post's detail screen.
            itemView.setOnClickListener {
                val model = arrFeeds[adapterPosition]
                FeedDetailActivity.open(currActivity, model.id!!)
            }


            itemView.findViewById<RoundedImageView>(R.id.ivUser).setOnClickListener {
                val selectedModel = arrFeeds[adapterPosition]


                // Another user's avatar opens their profile. The user's own avatar switches the
                // home screen to tab 3 only when the host activity is HomeActivity.
                if (user?.data?.id != selectedModel.userId) {
                    MyProfileActivity.open(currActivity, selectedModel.userId, 1234)

                } else {
                    if (currActivity is HomeActivity)
                        (currActivity as? HomeActivity)?.selectTab(3)

                }

            }
            // Unlike the avatar, tapping one's own name does nothing.
            itemView.findViewById<TextView>(R.id.tvPostedBy).setOnClickListener {
                val selectedModel = arrFeeds[adapterPosition]


                if (user?.data?.id != selectedModel.userId) {
                    MyProfileActivity.open(currActivity, selectedModel.userId, 1234)

                }

            }
            itemView.findViewById<RoundedImageView>(R.id.ivSharedUser).setOnClickListener {
                val selectedModel = arrFeeds[adapterPosition]


                // The original author's profile opens, unless the original author is the user.
                if (user?.data?.id != selectedModel.originalUserId) {
                    MyProfileActivity.open(currActivity, selectedModel.originalUserId, 1234)

                }

            }
            // Mirrors the shared avatar listener: it opens the original author's profile unless
            // that author is the user.
            itemView.findViewById<TextView>(R.id.tvSharedPostedBy).setOnClickListener {
                val selectedModel = arrFeeds[adapterPosition]


                if (user?.data?.id != selectedModel.originalUserId) {
                    MyProfileActivity.open(currActivity, selectedModel.originalUserId, 1234)

                }

            }

            // Example: with likeData "[12]", likes 1 and user 45, a tap gives "[12,45]" with likes
            // 2 and calls likePost. A second tap gives back "[12]" with likes 1 and calls
            // dislikePost.
            itemView.findViewById<LinearLayout>(R.id.llLike).setOnClickListener {
                // Reads the current user again here instead of using the adapter's cached copy.
                val userDetails = AppPreferences.getInstance(MyApplication.getAppContext()).userDetails
                var arrayNew: JSONArray? = null
                val selectdPost = arrFeeds[adapterPosition]
                if (selectdPost.likeData != null) {
                    //Converting likeData string to JsonArray
                    val arrayOld = JSONArray(selectdPost.likeData)
                    val intList = ArrayList<Int>()
                    for (i in 0 until arrayOld.length()) {
                        intList.add(arrayOld.getInt(i))
                    }

                    if (!intList.contains(userDetails?.data?.id)) {
                        // arrayNew refers to the same object as arrayOld, so put appends the id to
                        // the parsed array before it is serialised.
                        arrayNew = arrayOld
                        arrayNew.put(userDetails?.data?.id)
                        selectdPost.likeData = arrayNew.toString()
                        selectdPost.likes = selectdPost.likes!! + 1
                        PostMethods.insertPost(db!!, disposable, selectdPost)
                        this@FeedsAdapter.likePost(selectdPost)

                    } else {
                        // Removes the id by value, not by index, because the argument is an
                        // element of a list of Int.
                        intList.remove(userDetails?.data?.id!!)

                        val array = JSONArray(intList)
                        // An empty list is stored as null, so the next bind and the next tap take
                        // the null branch.
                        if (array.length() > 0)
                            selectdPost.likeData = array.toString()
                        else
                            selectdPost.likeData = null
                        // likes is forced with !!, so a post with a null count throws here.
                        selectdPost.likes = selectdPost.likes!! - 1
                        PostMethods.insertPost(db!!, disposable, selectdPost)
                        this@FeedsAdapter.dislikePost(selectdPost)

                    }

                } else {
                    // With no earlier likes, the array string is built by hand from the single id.
                    selectdPost.likeData = "[" + userDetails?.data?.id.toString() + "]";
                    selectdPost.likes = selectdPost.likes!! + 1
                    PostMethods.insertPost(db!!, disposable, selectdPost)
                    this@FeedsAdapter.likePost(selectdPost)

                }

                // The model is changed and saved without waiting for the server; this rebinds the
                // row from the changed model.
                notifyItemChanged(adapterPosition)


            }

            // Comments are reached through the same detail screen as a tap on the row.
            itemView.findViewById<LinearLayout>(R.id.llComments).setOnClickListener {
                val selectdPost = arrFeeds[adapterPosition]

                FeedDetailActivity.open(currActivity, selectdPost.id!!)

            }

        }

    }


    /**
     * Sends the device id, device type, locale and post id. The onResponse handler is empty, so
     * the response does not change the row, which was already updated locally.
     */
    internal fun likePost(model: Post) {

        val call = AppClient.client.likePost(AppSession.getDeviceId(), AppSession.getDeviceType(),
                AppSession.getLocale(), model.id.toString())

        ClientResponse<BaseResponse<Post>>().getRxResponse(disposable,
                call, currActivity, currFragment, false, object : APIResponse<BaseResponse<Post>> {
            override fun onResponse(response: BaseResponse<Post>?) {}
        })
    }


    /**
     * Mirror of likePost using the dislike endpoint, called when the like toggle removes the
     * user's id.
     */
    internal fun dislikePost(model: Post) {

        val call = AppClient.client.dislikePost(AppSession.getDeviceId(), AppSession.getDeviceType(),
                AppSession.getLocale(), model.id.toString())

        ClientResponse<BaseResponse<Post>>().getRxResponse(disposable,
                call, currActivity, currFragment, false, object : APIResponse<BaseResponse<Post>> {
            override fun onResponse(response: BaseResponse<Post>?) {}
        })
    }


}
