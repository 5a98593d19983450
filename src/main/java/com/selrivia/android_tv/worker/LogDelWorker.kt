/*
 * Deletes old log files under the logs path from the app's profile config as WorkManager
 * background work. It reports failure instead of retry if the deletion throws.
 */
package com.selrivia.android_tv.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selrivia.android_tv.App
import com.selrivia.common.repository.config.deleteOldLogsFiles
import timber.log.Timber

class LogDelWorker(val context: Context, workParams: WorkerParameters) :
    Worker(context, workParams) {
    override fun doWork(): Result {
        Timber.d("Log delete starting")

        // This cast needs the worker's context to be the App application; otherwise it throws
        // outside the try.
        val app = context as App
        val repository = app.repository
        val path = repository.config.profile.logsPath
        return try {
            deleteOldLogsFiles(path)
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }
}
