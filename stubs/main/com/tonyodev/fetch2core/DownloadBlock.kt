// Stand-in for the Fetch2 download library (com.tonyodev.fetch2core), which no registry here
// serves: a byte range of a download fetched as one part. This stand-in downloads every file as a
// single stream, so it never reports blocks (onStarted gets an empty list).
package com.tonyodev.fetch2core

interface DownloadBlock {
    val downloadId: Int
    val blockPosition: Int
    val startByte: Long
    val endByte: Long
    val downloadedBytes: Long
}
