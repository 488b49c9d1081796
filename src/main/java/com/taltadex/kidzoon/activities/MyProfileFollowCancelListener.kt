/*
 * Click listener that dismisses the dialog it was given, whichever view was clicked.
 */
package com.taltadex.kidzoon.activities

import android.app.AlertDialog
import android.view.View

class MyProfileFollowCancelListener constructor(private var dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
