/*
 * Lets the user pick a reason for blocking the author of a post, optionally type a remark,
 * confirm, and send the block request to the server. onCreate reads the post extra, wires the
 * three buttons and loads the reason list into arrReport, which the bottom reason dialog displays;
 * onReportItemClick stores the chosen reason and shows or hides the remark field. Tapping done
 * runs checkReportValidation, which fills remark, and the confirm button of the alert then calls
 * callBlockUser. On success the post is stored locally with reportData set, that user's posts are
 * deleted locally and the post is returned as the activity result; every request shares one
 * disposable that onDestroy disposes.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.DbMethods.PostMethods
import com.taltadex.kidzoon.adapters.ReportAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.models.Post
import com.taltadex.kidzoon.models.Report
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.MyApplication

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_block_user.*
import kotlinx.android.synthetic.main.dialog_block_reason.view.*

class BlockUserActivity : LocalizeDarkActivity(), View.OnClickListener {

    private var currActivity: Activity = this
    lateinit var reportDialog: Dialog
    lateinit var reasonDialog: Dialog
    lateinit var db: AppDatabase

    // Starts empty and is filled only when the reportList response arrives, so the reason dialog
    // shows whatever has loaded by the time it is opened.
    private var arrReport = ArrayList<Report>()
    private var post: Post? = null
    private var remark: String = ""
    // Stays null until a reason is tapped; checkReportValidation rejects the done tap while it is
    // null.
    private var report: Report? = null
    lateinit var disposable: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_block_user)

        disposable = CompositeDisposable()
        // Fails with a NullPointerException if the database accessor returns null.
        db = AppDatabase.getAppDataBase(MyApplication.appContext)!!

        getExtra()
        setListener()
        fetchReportList()
    }


    private fun setListener() {
        ivBlockOption.setOnClickListener(this)
        tvBlockDone.setOnClickListener(this);
        ivBlockClose.setOnClickListener(this);
    }

    private fun getExtra() {
        // Throws if the activity is started without a "post" extra, so callers should go through
        // open.
        post = intent.getSerializableExtra("post") as Post
    }


    private fun fetchReportList() {
        // The last argument is passed as an empty string; the call is queued on disposable and
        // answered through the APIResponse callback.
        val single = AppClient.client.reportList(
            AppSession.deviceId,
            AppSession.deviceType,
            AppSession.locale, ""
        )
        ClientResponse<BaseResponse<ArrayList<Report>>>().getRxResponse(
            disposable, single,
            currActivity, null, true,
            object : APIResponse<BaseResponse<ArrayList<Report>>> {
                override fun onResponse(response: BaseResponse<ArrayList<Report>>?) {
                    // A null response or null data leaves the list unchanged, and a second
                    // response would append duplicates.
                    response?.data?.let { arrReport.addAll(it) }
                }
            })
    }


    // Builds a new dialog on every tap and assigns it to reasonDialog, which onReportItemClick
    // later dismisses.
    private fun openBlockReasonDialog(arrReport: ArrayList<Report>) {
        reasonDialog = Dialog(currActivity)
        val view = currActivity.layoutInflater.inflate(R.layout.dialog_block_reason, null)
        reasonDialog.setContentView(view)
        reasonDialog.setCancelable(true)
        reasonDialog.show()


        // Type 2 is passed to ReportAdapter to choose how it presents the reasons in this screen.
        view.rvBlockrecycler.layoutManager = LinearLayoutManager(currActivity)
        val reportAdapter = ReportAdapter(currActivity, arrReport, 2)
        view.rvBlockrecycler.adapter = reportAdapter
        reasonDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        reasonDialog.window!!.setGravity(Gravity.BOTTOM)
        reasonDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        reasonDialog.show()
    }

    private fun checkReportValidation(): Boolean {
        // The trimmed text is kept in remark, which callBlockUser sends; a hidden field gives no
        // remark.
        remark = if (etEnterProblem.visibility == View.VISIBLE) etEnterProblem.text.toString().trim() else ""

        // Example: a reason with show_remarks "Yes" and a field holding only spaces trims to an
        // empty remark, shows the remark_required snackbar and returns false.
        if (report != null) {
            if (report!!.show_remarks == "Yes" && remark.isEmpty()) {
                AppUtils.showSnackBar(currActivity, tvBlockMsg, getString(R.string.remark_required))
                return false
            }
            return true
        } else {
            AppUtils.showSnackBar(
                currActivity,
                tvBlockMsg,
                getString(R.string.please_select_reason)
            )
            return false
        }
    }

    override fun onClick(v: View?) {
        // The non-null assertion throws if onClick is called with a null view.
        when (v!!.id) {
           /* Reason list */
            R.id.ivBlockOption -> {
                openBlockReasonDialog(arrReport)
            }
            R.id.tvBlockDone -> {
                if (checkReportValidation())
                    alertDialog()
            }
            /* Close button*/
            R.id.ivBlockClose -> {
                onBackPressed()
            }
        }
    }

    // Only opened after a successful validation, so report is non-null when the confirm button
    // runs callBlockUser.
    private fun alertDialog() {
        reportDialog = Dialog(currActivity)
        val view = currActivity.layoutInflater.inflate(R.layout.dialog_alert, null)

        reportDialog.setContentView(view)
        reportDialog.setCancelable(true)
        reportDialog.show()
        val imgReport = view.findViewById(R.id.ivImage) as ImageView
        imgReport.setImageResource(R.drawable.block_user_red)
        view.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.block_this_user)
        view.findViewById<TextView>(R.id.tvMsg).text = getString(R.string.block_alert)
        var handler = Handler()
        // The delayed callback does nothing
        handler.postDelayed({
        }, 7000L)

        view.findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            reportDialog.dismiss()
        }

        // Each tap starts another blockUser request; the dialog stays open until a response
        // arrives.
        view.findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
            callBlockUser()
        }
        reportDialog.window!!.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        reportDialog.window!!.setGravity(Gravity.CENTER)
        reportDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        reportDialog.show()
    }

    private fun callBlockUser() {
        // Reachable only through the confirm button, after validation has set report and remark;
        // throws if the post has no userId.
        val single = AppClient.client.blockUser(
            AppSession.deviceId,
            AppSession.deviceType,
            AppSession.locale,
            post?.userId!!,
            report!!.id,
            remark
        )
        ClientResponse<BaseResponse<Blank>>().getRxResponse(
            disposable, single, currActivity, null, true,
            object : APIResponse<BaseResponse<Blank>> {
                override fun onResponse(response: BaseResponse<Blank>?) {
                    // A null response leaves the screen and the dialog open with nothing saved.
                    if (response != null) {

                        val userDetails =
                            AppPreferences.getInstance(MyApplication.appContext).userDetails
                        // Example: if the stored user id is 42, reportData becomes "[42]"; a
                        // missing id gives "[null]".
                        post?.reportData = "[${userDetails?.data?.id}]"

                        // The post is saved with its new reportData before that user's posts are
                        // deleted, both through PostMethods on db.
                        PostMethods.insertPost(db, disposable, post!!)
                        val intent = Intent()
                        intent.putExtra("post", post)
                        // Set before finish so the post travels back in the result intent under
                        // the same "post" key it arrived with.
                        setResult(Activity.RESULT_OK, intent)
                        reportDialog.dismiss()
                        PostMethods.deletePostsByUserId(db, post!!.userId!!)
                        finish()

                    }
                }
            }
        )
    }


    // Requires reasonDialog to be created first, that is, openBlockReasonDialog must have run, or
    // the lateinit access throws.
    fun onReportItemClick(report: Report) {
        if (reasonDialog.isShowing)
            reasonDialog.dismiss()

        // Only the locale "ar" shows report_list; every other locale shows en_report_list.
        if (AppSession.locale == "ar")
            tvReason.text = report.report_list
        else
            tvReason.text = report.en_report_list


        // Hiding the field does not clear it; checkReportValidation reads it only while shown.
        if (report.show_remarks == "Yes")
            etEnterProblem.visibility = View.VISIBLE
        else
            etEnterProblem.visibility = View.GONE

        this.report = report
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes every pending request so their callbacks do not run on a destroyed activity.
        disposable.dispose()
    }

    companion object {
        /**
         * Starts the screen with startActivity and puts the post under the "post" key that
         * getExtra reads.
         */
        fun open(currActivity: Activity, post: Post) {
            val intent = Intent(currActivity, BlockUserActivity::class.java)
            intent.putExtra("post", post)
            currActivity.startActivity(intent)
        }
    }
}
