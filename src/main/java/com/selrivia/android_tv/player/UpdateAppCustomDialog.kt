/*
 * Shows an update prompt built from a custom layout: the yes button opens the store link from
 * resources and closes the dialog, the no button only closes it. A coroutine on the main thread
 * counts a progress bar down while the dialog is up and dismisses it when the time runs out. The
 * coroutine runs in uiJob, which onDismiss cancels, so the countdown stops however the dialog
 * closes.
 */
package com.selrivia.android_tv.player

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.whenStarted
import com.selrivia.android_tv.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UpdateAppCustomDialog : DialogFragment() {

    /**
     * Milliseconds; it must equal the loop's steps times its step delay (100 × 150 = 15000), or
     * the timed dismiss below never fires.
     */
    val TIME_LIMIT = 15000
    private val uiJob = Job()
    /**
     * Uses the Main dispatcher so the loop may touch views; its lifetime is bound to uiJob, not to
     * the fragment's lifecycle.
     */
    private val uiScope = CoroutineScope(uiJob + Dispatchers.Main)



    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater;

        val dialogView = inflater.inflate(R.layout.custom_update_dialog, null)

        // при появлении диалога курсор встает на кнопку
        dialogView.findViewById<Button>(R.id.button_yes).requestFocus()

        dialogView.findViewById<Button>(R.id.button_yes).setOnClickListener {
            Log.d("upd dialog", "onCreateDialog: yes")
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(getString(R.string.appMarketLink))
            startActivity(intent)
            dismiss()
        }
        dialogView.findViewById<Button>(R.id.button_no).setOnClickListener {
            Log.d("upd dialog", "onCreateDialog: no")
            dismiss()
        }

        builder.setView(dialogView)

        // обратный отсчет: полоса прогресса убывает, по истечении TIME_LIMIT диалог закрывается
        uiScope.launch {

            // Progress goes 100, 99 … 1. On i = 99 the elapsed (99 + 1) × 150 = 15000 ms matches
            // TIME_LIMIT, and the dialog closes itself.
            for( i in 0 until 100){
                delay(150)

                // A stopped dialog waits here for its next start, so the countdown stands still
                // meanwhile and never dismisses after the state is saved.
                whenStarted {
                    dialogView.findViewById<ProgressBar>(R.id.progress).setProgress(100 - i)
                    Log.d("upd dialog", "onCreateDialog: ${i + 1}")

                    if((i + 1) * 150 == TIME_LIMIT) dismiss()
                }

            }
        }

        return builder.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Cancels the countdown, so it can no longer update the bar or call dismiss once the
        // dialog is gone.
        uiJob.cancel()
    }
}
