package com.selrivia.common.repository.config

const val NUM_WIDTH: Int = 6
private const val SAVE_LOG_FORM: String = "yyyy-MM-dd HH:mm:ss.SSS"
private val LOG_TAG = "FileLoggingTree"

/**
 * Hour-resolution pattern, also used for zip archive names in FileUtils.
 */
const val SAVE_FILE_FORM: String = "yyyy-MM-dd-HH"
const val DAYS_DEL_ALL: Int = 14
const val DAYS_DEL_HTTP: Int = 7

const val TIMELINE_TIME_FORM: String = "yyyy-MM-dd_HH-mm-ss.SSS"
