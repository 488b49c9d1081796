package com.taltadex.kidzoon.fragments

import android.app.AlertDialog
import android.view.View

/**
 * Closes the given dialog on click.
 */
class ProfileFragmentOpenDrawer2(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
