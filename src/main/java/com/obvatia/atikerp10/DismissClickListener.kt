/*
 * Click listener that closes the dialog it was given, whatever view was clicked.
 */
package com.obvatia.atikerp10

import android.app.AlertDialog
import android.view.View

internal class DismissClickListener(private val alertDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        alertDialog.dismiss()
    }
}
