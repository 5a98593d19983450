/*
 * Processes a batch of server-sent tasks on a RepositoryImpl. For each task it acknowledges
 * receipt, dispatches on its TaskType to a handler, and reports success or failure back through
 * the service. It shares currentTaskId and downloadsNumber with the rest of RepositoryImpl: a
 * playlist task sets currentTaskId, and failure handling resets both to zero. HTTP 401 responses
 * lead to reRegister, and coroutine cancellation is rethrown rather than reported.
 */
package com.selrivia.common.repository

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.selrivia.common.repository.models.InstanceState
import com.selrivia.common.repository.models.PlaylistArguments
import com.selrivia.common.repository.models.Task
import com.selrivia.common.repository.models.TaskResult
import com.selrivia.common.repository.models.TaskType
import io.sentry.Sentry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import retrofit2.HttpException
import timber.log.Timber

/**
 * Tasks run one after another, and each iteration catches its own errors, so a failing task does
 * not stop the tasks after it; only cancellation, or an error thrown from a catch block, leaves
 * the loop.
 */
internal suspend fun RepositoryImpl.onTasks(tasks: List<Task>) {
    tasks.forEach { task: Task ->
        // The task already in progress is skipped, except for an unregister request
        if (task.id != currentTaskId || task.attributes.name == "unregister") {
            try {
                // The logged JSON is the whole batch, not just this task, so a batch of three
                // tasks logs the same list three times.
                Timber.i("tasks received: id=" + task.id + " " + GsonBuilder().setPrettyPrinting().create().toJson(tasks))
                logInfo("tasks received: id=" + task.id + " " + GsonBuilder().setPrettyPrinting().create().toJson(tasks))
                // Receipt is acknowledged before dispatch, so a task whose name matches none of
                // the branches is still marked received but never completed.
                service!!.taskIsReceived(task.id, TaskResult(), authParam())
                when (TaskType.byName(task.attributes.name)) {
                    TaskType.SIGNUP_COMPLETE -> {
                        // Completion is reported before the action runs; if the action then
                        // throws, the generic handler sends taskIsFailed for an id already
                        // reported complete.
                        service!!.taskIsCompleted(task.id, TaskResult(), authParam())
                        Timber.i("Task is complete: id=" + task.id + " " + task)
                        logInfo("Task is complete: id=" + task.id + " " + task)
                        completeRegistration()
                    }
                    TaskType.UPDATE_MEDIAPLAN -> updateMediaPlan(task)
                    TaskType.UPDATE_PLAYLIST -> {
                        Timber.d("task->update playlist")
                        // The arguments string is parsed as JSON, and malformed input lands in the
                        // generic Exception handler.
                        val parameter = Gson().fromJson(task.attributes.arguments, PlaylistArguments::class.java)
                        // The playlist is fetched before downloads are cancelled, so a failed
                        // fetch leaves downloads running, although the HTTP handler still zeroes
                        // currentTaskId and downloadsNumber.
                        val timeline = service!!.getPlaylist(parameter.playlistId, authParam())
                        // A nonzero currentTaskId means an earlier playlist task is still marked
                        // in progress; it is reported through compileTaskCrash and a content
                        // switch is flagged.
                        if (currentTaskId != 0L) {
                            _contentSwitchIsScheduled = true
                            compileTaskCrash("new task is recieved", currentTaskId)
                        }
                        _downloader.cancelAll()
                        // delay is cancellable, so a cancelled caller stops here, before
                        // currentTaskId and the stored profile are replaced.
                        delay(500)
                        // From here on, the check at the top of the loop skips repeat deliveries
                        // of this same task id.
                        currentTaskId = task.id
                        config.profile.store(timeline)
                        startTimeline(timeline, false)

                        // Missing media fields fall back to "timeline" and 0; this branch sends no
                        // taskIsCompleted.
                        service!!.sendState(
                            InstanceState(
                                mediaType = timeline.mediaType ?: "timeline",
                                mediaId = timeline.mediaId ?: 0L
                            ),
                            authParam()
                        )
                    }

                    TaskType.UPDATE_SETTINGS -> {
                        service!!.taskIsCompleted(task.id, TaskResult(), authParam())
                        Timber.i("Task is complete: id=" + task.id + " " + task)
                        logInfo("Task is complete: id=" + task.id + " " + task)
                        updateSettings(task)
                    }

                    TaskType.GET_LOG -> {
                        service!!.taskIsCompleted(task.id, TaskResult(), authParam())
                        Timber.i("Task is complete: id=" + task.id + " " + task)
                        logInfo("Task is complete: id=" + task.id + " " + task)
                        sendLogsToserver()
                    }

                    TaskType.UNREGISTER -> {
                        service!!.taskIsCompleted(task.id, TaskResult(), authParam())
                        Timber.i("Task is complete: id=" + task.id + " " + task)
                        logInfo("Task is complete: id=" + task.id + " " + task)
                        unregister()
                    }
                    else -> {
                    }
                }
            } catch (e: HttpException) {
                Timber.e("HTTP error, details: $e")
                Timber.e("Task completion failed ${task.id}")
                logError("Task completion failed ${task.id}")
                currentTaskId = 0L
                downloadsNumber = 0

                // The report goes with the same token, so it may be refused too; that must not
                // stop the 401 branch below.
                try {
                    service!!.taskIsFailed(task.id, TaskResult(e.toString()), authParam())
                } catch (e1: Exception) {
                    Timber.e("Task status (failed) processing error, details: id=" + task.id + " " + e1)
                }
                currentTaskId = 0
                downloadsNumber = 0
                // A 401 is handled by re-registering, after the failure has been reported (or
                // refused).
                if (e.code() == 401) {
                    reRegister()
                }
            } catch (e: CancellationException) {
                // a cancelled caller stops the loop; it is no failure of the task
                throw e
            } catch (e: Exception) {
                // The counters are reset only after the failure report succeeds; if the report
                // throws, the inner handlers reset them instead.
                try {
                    Timber.e("task processing error: id=" + task.id + " " + e)
                    logError("task processing error: id=" + task.id + " " + e)
                    service!!.taskIsFailed(task.id, TaskResult(e.toString()), authParam())
                    currentTaskId = 0L
                    downloadsNumber = 0
                } catch (e1: HttpException) {
                    currentTaskId = 0L
                    downloadsNumber = 0
                    Timber.e("HTTP error, details: $e1")
                    logError("HTTP error, details: $e1")
                    // A 401 on the failure report itself also triggers re-registration.
                    if (e1.code() == 401) {
                        reRegister()
                    }
                } catch (e: Exception) {
                    currentTaskId = 0L
                    downloadsNumber = 0
                    Timber.e("Task status (failed) processing error, details: id=" + task.id + " " + e)
                    logError("task status (failed) error: id=" + task.id + " " + e)
                    // Non-HTTP errors while reporting are also sent to Sentry, which the outer
                    // HTTP handler does not do.
                    Sentry.capture(e)
                }
            }
        }
    }
}
