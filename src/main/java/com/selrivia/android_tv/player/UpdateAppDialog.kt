/*
 * Shows a standard update alert. The positive button shows a toast and opens the store link from
 * resources in a view intent; the negative button only shows a toast. AlertDialog closes the
 * dialog after either button, and because the dialog is cancelable, back or an outside tap also
 * closes it.
 */
package com.selrivia.android_tv.player

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.selrivia.android_tv.R

class UpdateAppDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity)

        builder.setTitle(R.string.updateDilogTitle)
        builder.setMessage(R.string.updateDilogTitle)
        builder.setPositiveButton(R.string.updateDilogPosit)
        { dialog, which ->
            Toast.makeText(activity, "Вы сделали правильный выбор", Toast.LENGTH_LONG).show()
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(getString(R.string.appMarketLink))
            startActivity(intent)
        }

        builder.setNegativeButton(R.string.updateDilogNeg)
        { dialog, which ->
            Toast.makeText(activity, "Возможно вы правы", Toast.LENGTH_LONG).show()
        }
        // Cancelling calls neither button handler, so no toast appears and the store is not
        // opened.
        builder.setCancelable(true)
        return builder.create()
    }
}
