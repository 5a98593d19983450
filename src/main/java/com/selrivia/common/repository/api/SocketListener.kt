/*
 * Callbacks for a socket's open, closing, failure, rejection and received task lists.
 */
package com.selrivia.common.repository.api

import com.selrivia.common.repository.models.Task

interface SocketListener {
    fun onFailure(error: Throwable)
    fun onOpen()
    fun onTasks(tasks: List<Task>)
    fun onRejected()
    fun onClosing()
}
