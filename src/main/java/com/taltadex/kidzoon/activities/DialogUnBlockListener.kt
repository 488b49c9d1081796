/*
 * Dialog click listener whose onClick takes no action for any button.
 */
package com.taltadex.kidzoon.activities

import android.content.DialogInterface

internal object DialogUnBlockListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
