/*
 * Closes the held AlertDialog on any click; ActivityMain attaches it to the privacy dialog's close
 * button.
 */
package com.dravedex.guias.alpelupe

import android.view.View
import androidx.appcompat.app.AlertDialog

class DismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
