/*
 * Declares a suspend-based store for per-instance profile data, with JSON defaults and storage
 * names for it. Each kind of data is read through a property and written through its own store
 * overload, and settings also get a LiveData for observers.
 */
package com.selrivia.common.repository.config

import androidx.lifecycle.MutableLiveData
import com.selrivia.common.repository.models.AuthResponse
import com.selrivia.common.repository.models.Dashboard
import com.selrivia.common.repository.models.Media
import com.selrivia.common.repository.models.RegResponse
import com.selrivia.common.repository.models.SettingsArguments
import com.selrivia.common.repository.models.Timeline
import java.util.ArrayList

interface ProfileConfig {

    val instanceID: String

    /**
     * Authorization and registration are non-null, while settings, dashboard and timeline are
     * nullable, so callers must handle their absence.
     */
    val authorization: AuthResponse
    val registration: RegResponse
    val settings: SettingsArguments?
    val settingsLive: MutableLiveData<SettingsArguments>
    val dashboard: Dashboard?
    val timeline: Timeline?

    suspend fun load(v1uuid: String = "")
    suspend fun reset()

    suspend fun store(auth: AuthResponse)
    suspend fun store(reg: RegResponse)
    suspend fun store(settings: SettingsArguments)
    suspend fun store(dashboard: Dashboard)
    suspend fun store(timeline: Timeline)


    val logsPath: String
    val mediaPath: String

    fun cleanUpUnused(actualMedia: ArrayList<Media>)
    fun mediaPath(media: Media): String
    fun mediaIsCached(media: Media): Boolean
    fun mediaIsCacheable(media: Media): Boolean
}

/**
 * These JSON templates are declared var rather than const, so they can be reassigned at runtime.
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
