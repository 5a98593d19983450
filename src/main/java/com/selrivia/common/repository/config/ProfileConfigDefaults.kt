@file:JvmName("ProfileConfigKt")

package com.selrivia.common.repository.config

/**
 * These templates are declared var, so they are shared mutable state, and a reassignment is seen
 * by every later reader.
 */
var DEFAULT_REG_CONFIG = """{"id":0,"identifier":"",code:"","uuid":"","secret_key":""}"""
var DEFAULT_AUTH_CONFIG = """{"grant_type":"password","secret_key":"","uuid":""}"""

const val MEDIA_FILES_SAVE_TIME = 5
const val DEFAULT_REGISTRATION_FILE = "reg.json"
const val DEFAULT_AUTHORIZATION_FILE = "auth.json"
const val DEFAULT_TIMELINE_FILE = "timeline.json"
const val DEFAULT_DASHBOARD_FILE = "dashboard.json"
const val DEFAULT_SETTINGS_FILE = "settings.json"
const val DEFAULT_STATS_FILE = "stats.json"

const val DEFAULT_MEDIA_DIR = "media"
const val DEFAULT_LOGS_DIR = "logs"
const val DEFAULT_INSTANCE_ID_FILE = ".uuid"
