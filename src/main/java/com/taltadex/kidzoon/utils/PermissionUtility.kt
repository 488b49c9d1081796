package com.taltadex.kidzoon.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Each check answers true when all its permissions are granted. Otherwise it asks for all of
 * them, from the fragment when one is given so that its onRequestPermissionsResult gets the
 * answer, and answers false.
 */
object PermissionUtility {

    fun checkCameraPermission(activity: Activity, requestCode: Int, fragment: Fragment?): Boolean =
        check(activity, requestCode, fragment,
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun checkStoragePermission(activity: Activity, requestCode: Int, fragment: Fragment?): Boolean =
        check(activity, requestCode, fragment,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun checkAudioPermission(activity: Activity, requestCode: Int, fragment: Fragment?): Boolean =
        check(activity, requestCode, fragment,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun check(activity: Activity, requestCode: Int, fragment: Fragment?, vararg permissions: String): Boolean {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) return true
        if (fragment != null) fragment.requestPermissions(arrayOf(*permissions), requestCode)
        else ActivityCompat.requestPermissions(activity, arrayOf(*permissions), requestCode)
        return false
    }
}
