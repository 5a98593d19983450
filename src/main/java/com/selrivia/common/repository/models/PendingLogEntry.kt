/*
 * Plain holder for a log tag, a message and optional details text.
 */
package com.selrivia.common.repository.models

data class PendingLogEntry(
    val tag: String,
    val msg: String,
    val details: String?)
