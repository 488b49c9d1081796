/*
 * A picker screen: the camera or gallery button produces a photo file, and answer either returns
 * it at once or uploads it and returns once the upload answers. photoFile carries the camera's
 * target file from openCamera to onActivityResult. Request code 101 serves both the permission
 * request and the camera result. The progress dialog lasts from the start of the upload to its
 * answer.
 */
package com.taltadex.kidzoon.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View

import androidx.core.content.FileProvider

import com.taltadex.eyenak.aws.AWSResponseListener
import com.taltadex.kidzoon.AWS.UploadAWSFile
import com.taltadex.kidzoon.R
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.PermissionUtility

import java.io.File

import kotlinx.android.synthetic.main.activity_camera.*

/**
 * Takes a photo with the system camera or picks one from the gallery. Type 2 answers the caller
 * with the local file's uri under "uri"; type 1 first uploads the photo into folder and answers
 * with "file" (the local File) and "serverFileName" (the uploaded name).
 */
class CameraActivity : LocalizeActivity(), View.OnClickListener {

    private val currActivity: Activity = this
    // Defaults to 1 when the extra is missing; answer treats every value other than 2 as an
    // upload.
    private var type = 1
    // Prepended to the upload name as given, with no separator added, so a folder such as "posts/"
    // must carry its own trailing slash.
    private var folder = ""
    private var photoFile: File? = null
    private var progress: Dialog? = null

    private val REQUEST_CODE_CAMERA = 101
    private val REQUEST_CODE_GALLERY = 102

    companion object {
        fun open(activity: Activity, type: Int, folder: String, requestCode: Int) {
            val intent = Intent(activity, CameraActivity::class.java)
            intent.putExtra("type", type)
            intent.putExtra("folder", folder)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        type = intent.getIntExtra("type", 1)
        folder = intent.getStringExtra("folder") ?: ""
        llCamera.setOnClickListener(this)
        llGallery.setOnClickListener(this)
        btnCancel.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.llCamera -> {
                // If the check returns false, the camera opens only later, from
                // onRequestPermissionsResult.
                if (PermissionUtility.checkCameraPermission(currActivity, REQUEST_CODE_CAMERA, null)) {
                    openCamera()
                }
            }
            R.id.llGallery -> {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"
                startActivityForResult(intent, REQUEST_CODE_GALLERY)
            }
            // Finishing without setResult gives the caller RESULT_CANCELED.
            R.id.btnCancel -> onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted request arrives with empty grantResults and does nothing.
        if (requestCode == REQUEST_CODE_CAMERA && grantResults.isNotEmpty()
            && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            openCamera()
        }
    }

    // Named by the current time in milliseconds, e.g. 1234567.jpg, inside this app's own external
    // files folder.
    private fun newPhotoFile(): File =
        File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "${System.currentTimeMillis()}.jpg")

    private fun openCamera() {
        val file = newPhotoFile()
        photoFile = file
        // The authority must match a FileProvider declared for the app, with a path that covers
        // the folder of newPhotoFile.
        val uri = FileProvider.getUriForFile(currActivity, "com.taltadex.kidzoon.provider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // The camera app writes the full-size photo straight into the file through this uri, so
        // nothing is read from the result intent.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_CODE_CAMERA)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled camera or gallery leaves the screen open for another try.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == REQUEST_CODE_CAMERA && photoFile != null) {
            answer(photoFile!!)
        } else if (requestCode == REQUEST_CODE_GALLERY && data?.data != null) {
            // The picked image is copied into the app's own folder, so callers get a plain file.
            val file = newPhotoFile()
            try {
                // use closes both streams even when the copy throws; a failure is only logged and
                // nothing is answered.
                contentResolver.openInputStream(data.data!!)!!.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
                answer(file)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun answer(file: File) {
        if (type == 2) {
            setResult(Activity.RESULT_OK, Intent().putExtra("uri", Uri.fromFile(file).toString()))
            finish()
            return
        }
        progress = AppUtils.showProgress(currActivity)
        // The stored name comes from getFileNameForAWS, and the bucket key is folder followed by
        // that name.
        UploadAWSFile.uploadFile(currActivity, file, AppUtils.getFileNameForAWS(file), folder,
            object : AWSResponseListener {
                override fun onResponse(data: Any?) {
                    progress?.dismiss()
                    if (data != null) {
                        val intent = Intent()
                        intent.putExtra("file", file)
                        // The listener's data is the name that was given to uploadFile, so the
                        // cast holds.
                        intent.putExtra("serverFileName", data as String)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else {
                        // On failure the screen stays open, so the user can pick or take another
                        // photo.
                        AppUtils.showToast(currActivity, getString(R.string.we_are_facing_some_issue), true)
                    }
                }
            })
    }
}
