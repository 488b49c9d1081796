/*
 * Loads the report reasons from the server into a list. ReportAdapter hands the tapped reason back
 * through onReportItemClick, and submitting sends reportPost with the post id, the reason id and a
 * remark. The post arrives as a Serializable extra. On success its reportData, a JSON array
 * string, gets the current user's id appended, and the post is returned with RESULT_OK. A reason
 * must be chosen first, and the remark is shown, required and sent only when that reason's
 * show_remarks is "Yes".
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.adapters.ReportAdapter
import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Post
import com.taltadex.kidzoon.models.PostReport
import com.taltadex.kidzoon.models.Report
import com.taltadex.kidzoon.netUtils.APIResponse
import com.taltadex.kidzoon.netUtils.AppClient
import com.taltadex.kidzoon.netUtils.ClientResponse
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.MyApplication

import io.reactivex.disposables.CompositeDisposable

import org.json.JSONArray

import kotlinx.android.synthetic.main.activity_report.*

/**
 * Reports a post with one of the server's reasons, and a remark where the reason asks for one.
 * The caller gets the post back under "post", its report_data now holding the user's id.
 */
class ReportActivity : LocalizeActivity(), View.OnClickListener {

    private val currActivity: Activity = this
    lateinit var disposable: CompositeDisposable
    lateinit var reportAdapter: ReportAdapter
    // The same list instance is given to the adapter in onCreate, so filling it and calling
    // notifyDataSetChanged updates the screen; assigning a new list to this field would leave the
    // adapter on the old one.
    private var arrReport = ArrayList<Report>()
    private var post: Post? = null
    // Null until a reason is tapped, and submit refuses while it is null.
    private var report: Report? = null

    companion object {
        fun open(currActivity: Activity, post: Post, requestCode: Int) {
            val intent = Intent(currActivity, ReportActivity::class.java)
            intent.putExtra("post", post)
            currActivity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        tvTitle.text = getString(R.string.action_report_post)
        disposable = CompositeDisposable()
        // A missing or non-Post extra makes this cast throw, so the screen has to be started
        // through open().
        post = intent.getSerializableExtra("post") as Post
        recycler.layoutManager = LinearLayoutManager(currActivity)
        reportAdapter = ReportAdapter(currActivity, arrReport, 1)
        recycler.adapter = reportAdapter
        // Hidden at start; onReportItemClick shows it only for reasons with show_remarks "Yes".
        etRemark.visibility = View.GONE
        btnBack.setOnClickListener(this)
        tvSubmit.setOnClickListener(this)
        fetchReportList()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnBack -> onBackPressed()
            R.id.tvSubmit -> {
                val remark = etRemark.text.toString().trim()
                if (report == null) {
                    AppUtils.showSnackBar(currActivity, tvSubmit, getString(R.string.please_select_reason))
                } else if (report!!.show_remarks == "Yes" && remark.isEmpty()) {
                    AppUtils.showSnackBar(currActivity, tvSubmit, getString(R.string.remark_required))
                } else {
                    // A remark typed under a reason that does not ask for one is dropped. For
                    // example, pick a "Yes" reason, type text, then switch to a "No" reason: the
                    // box hides and an empty remark is sent.
                    callReportPost(if (report!!.show_remarks == "Yes") remark else "")
                }
            }
        }
    }

    /**
     * Called by ReportAdapter when a reason is tapped.
     */
    fun onReportItemClick(report: Report) {
        this.report = report
        // Only the visibility changes; text typed earlier stays in the box while it is hidden.
        etRemark.visibility = if (report.show_remarks == "Yes") View.VISIBLE else View.GONE
    }

    private fun fetchReportList() {
        val single = AppClient.client.reportList(AppSession.deviceId, AppSession.deviceType, AppSession.locale, "")
        ClientResponse<BaseResponse<ArrayList<Report>>>().getRxResponse(disposable, single, currActivity, null, true,
            object : APIResponse<BaseResponse<ArrayList<Report>>> {
                override fun onResponse(response: BaseResponse<ArrayList<Report>>?) {
                    if (response != null) {
                        // addAll appends, and this runs once from onCreate, so the list holds one
                        // copy of the reasons.
                        arrReport.addAll(response.data)
                        reportAdapter.notifyDataSetChanged()
                    }
                }
            })
    }

    private fun callReportPost(remark: String) {
        val single = AppClient.client.reportPost(AppSession.deviceId, AppSession.deviceType, AppSession.locale,
            post?.id.toString(), report!!.id, remark)
        ClientResponse<BaseResponse<PostReport>>().getRxResponse(disposable, single, currActivity, null, true,
            object : APIResponse<BaseResponse<PostReport>> {
                override fun onResponse(response: BaseResponse<PostReport>?) {
                    if (response != null) {
                        // The user's id joins the post's reporters, so the report option hides.
                        val userId = AppPreferences.getInstance(MyApplication.appContext).userDetails?.data?.id
                        // A missing reportData counts as an empty array. For example, "[12]" with
                        // user id 34 becomes "[12,34]".
                        val reporters = JSONArray(post?.reportData ?: "[]")
                        reporters.put(userId)
                        post?.reportData = reporters.toString()
                        // The result is set before finish so the caller's onActivityResult
                        // receives the updated post under "post".
                        setResult(Activity.RESULT_OK, Intent().putExtra("post", post))
                        finish()
                    }
                }
            })
    }
}
