// Stand-in for the Fetch2 download library (com.tonyodev.fetch2), which no registry here serves:
// a snapshot of one download's state, handed to FetchListener callbacks.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Extras

data class Download(
    val id: Int,
    val url: String,
    /** Path of the target file (the request's file). */
    val file: String,
    val tag: String?,
    /** Bytes written so far. */
    val downloaded: Long = 0,
    /** Size announced by the server, or -1 when unknown. */
    val total: Long = -1,
    val error: Error = Error.NONE,
    val priority: Priority = Priority.NORMAL,
    val extras: Extras = Extras(emptyMap()),
    val headers: Map<String, String> = emptyMap(),
) {
    /** 0-100, or -1 while the size is unknown. */
    val progress: Int
        get() = when {
            total > 0 -> (downloaded * 100 / total).toInt().coerceIn(0, 100)
            total == 0L -> 100
            else -> -1
        }
}
