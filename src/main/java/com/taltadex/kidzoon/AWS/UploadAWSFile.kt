package com.taltadex.kidzoon.AWS

import android.app.Activity
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.taltadex.eyenak.aws.AWSResponseListener
import com.taltadex.htfnew.utils.AppPreferences
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Uploads a file into the bucket of the stored upload settings, under folder + fileName.
 */
object UploadAWSFile {

    /**
     * The listener gets fileName on the main thread once the bucket holds the file, or null when
     * no settings are stored or the upload failed.
     */
    fun uploadFile(activity: Activity, file: File, fileName: String, folder: String, listener: AWSResponseListener) {
        val aws = AppPreferences.getInstance(activity).getAWSSetting()
        if (aws == null) {
            listener.onResponse(null)
            return
        }
        Single.fromCallable {
            // The S3 signer (not the V4 one, which sends the body in signed chunks) sends the file
            // as it is, and the client checks the answered ETag against the body's MD5.
            val s3 = AmazonS3Client(
                BasicAWSCredentials(aws.AWS_ACCESS_KEY_ID, aws.AWS_SECRET_ACCESS_KEY),
                ClientConfiguration().withSignerOverride("S3SignerType")
            )
            // The bucket is addressed in the path: AWS_URL/bucket/key.
            s3.setEndpoint(aws.AWS_URL.trimEnd('/'))
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
            s3.putObject(aws.AWS_BUCKET, folder + fileName, file)
            fileName
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ listener.onResponse(it) }, { e ->
                e.printStackTrace()
                listener.onResponse(null)
            })
    }
}
