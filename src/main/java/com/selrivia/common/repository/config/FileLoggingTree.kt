/*
 * Persists Timber logs to hourly files and maintains the log folder. FileLoggingTree formats each
 * line with time, level, a code from codeMap, tag and message, and appends it to a file named by
 * generateFileName. Lines starting with Httplog, as TimberLoggingInterceptor writes them, go to
 * http_ files rather than log_ files. deleteOldLogsFiles prunes files by age and prefix, and
 * calculateMD5 hashes a file.
 */
package com.selrivia.common.repository.config

import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

const val NUM_WIDTH: Int = 6
private const val SAVE_LOG_FORM: String = "yyyy-MM-dd HH:mm:ss.SSS"
private val LOG_TAG = "FileLoggingTree"

const val SAVE_FILE_FORM: String = "yyyy-MM-dd-HH"
const val DAYS_DEL_ALL: Int = 14
const val DAYS_DEL_HTTP: Int = 7

const val TIMELINE_TIME_FORM: String = "yyyy-MM-dd_HH-mm-ss.SSS"

/**
 * Writes each log line, stamped SAVE_LOG_FORM and carrying its code from codeMap (message to
 * code), to hourly files under path. HTTP logs go to files of their own.
 */
class FileLoggingTree(private val path: String, private val codeMap: Map<String, String>) : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val prefix = if (message.startsWith(HTTP_LOG_MARK)) HTTP_LOG_PREFIX else LOG_PREFIX
        val stamp = SimpleDateFormat(SAVE_LOG_FORM, Locale.US).format(Date())
        // The code column is padded to NUM_WIDTH, so a code "ab" gains four spaces; a Throwable's
        // stack trace follows on new lines.
        val line = "$stamp ${levelName(priority)} ${codeOf(message).padEnd(NUM_WIDTH)} ${tag ?: ""}: $message" +
                (t?.let { "\n" + Log.getStackTraceString(it) } ?: "")
        try {
            // Locking on the class object serialises writes from every instance, so lines from
            // different threads don't interleave in a file.
            synchronized(FileLoggingTree::class.java) {
                val folder = File(path)
                folder.mkdirs()
                // SAVE_FILE_FORM stops at the hour, so each prefix starts a new file every hour.
                File(folder, generateFileName(prefix, LOG_EXTENSION, SAVE_FILE_FORM)).appendText(line + "\n")
            }
        } catch (e: Exception) {
            // A write failure is only reported to Logcat and does not propagate to the caller.
            Log.e(LOG_TAG, "log file write error: $e")
        }
    }

    /**
     * An exact key match wins; otherwise the first key that the message starts with, in map
     * iteration order, is used, and otherwise the code is empty.
     */
    private fun codeOf(message: String): String =
        codeMap[message] ?: codeMap.entries.firstOrNull { message.startsWith(it.key) }?.value ?: ""

    /**
     * VERBOSE, DEBUG and any other priority map to DEBUG.
     */
    private fun levelName(priority: Int): String = when (priority) {
        Log.ERROR, Log.ASSERT -> "ERROR"
        Log.WARN -> "WARNING"
        Log.INFO -> "INFO"
        else -> "DEBUG"
    }
}

const val LOG_PREFIX = "log"
const val HTTP_LOG_PREFIX = "http"
const val HTTP_LOG_MARK = "Httplog"
const val LOG_EXTENSION = "log"

/**
 * prefix_<now in form>.extension, e.g. log_2021-09-12-10.log
 */
fun generateFileName(prefix: String, extension: String, form: String): String =
    "${prefix}_${SimpleDateFormat(form, Locale.US).format(Date())}.$extension"

/**
 * Deletes HTTP log files older than DAYS_DEL_HTTP days and other files older than DAYS_DEL_ALL.
 */
fun deleteOldLogsFiles(path: String) {
    val now = System.currentTimeMillis()
    // A missing folder yields no files, and directories are skipped; each file's age since
    // lastModified is compared with daysToMillis of its prefix's day count.
    File(path).listFiles()?.filter { it.isFile }?.forEach {
        val days = if (it.name.startsWith(HTTP_LOG_PREFIX)) DAYS_DEL_HTTP else DAYS_DEL_ALL
        if (now - it.lastModified() > daysToMillis(days)) {
            it.delete()
        }
    }
}

/**
 * The md5 of the file's bytes as lowercase hex.
 */
fun calculateMD5(file: File): String {
    val digest = MessageDigest.getInstance("MD5")
    file.inputStream().use { input ->
        val buffer = ByteArray(8192)
        // read returns -1 at end of stream, which ends the loop; only the bytes read from each 8
        // KB chunk enter the digest.
        var read = input.read(buffer)
        while (read > 0) {
            digest.update(buffer, 0, read)
            read = input.read(buffer)
        }
    }
    // Each byte formats as two hex digits, so the 16-byte MD5 gives a 32-character string.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
