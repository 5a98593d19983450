/*
 * Logging contract with three levels: info, which can carry details, then warning and error.
 */
package com.selrivia.common.repository

interface Logger {
    fun logInfo(msg: String, details: String? = null)
    fun logWarn(msg: String)
    fun logError(msg: String)
}
