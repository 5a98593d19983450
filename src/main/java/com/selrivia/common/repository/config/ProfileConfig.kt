package com.selrivia.common.repository.config

import androidx.lifecycle.MutableLiveData
import com.selrivia.common.repository.models.AuthResponse
import com.selrivia.common.repository.models.Dashboard
import com.selrivia.common.repository.models.Media
import com.selrivia.common.repository.models.RegResponse
import com.selrivia.common.repository.models.SettingsArguments
import com.selrivia.common.repository.models.Timeline
import java.util.ArrayList

/**
 * One profile's auth, registration, settings, dashboard and timeline, plus the file paths for its
 * logs and media.
 */
interface ProfileConfig {

    val instanceID: String

    val authorization: AuthResponse
    val registration: RegResponse
    val settings: SettingsArguments?
    /**
     * Observable form of the settings, for callers that need change notifications rather than only
     * the current value.
     */
    val settingsLive: MutableLiveData<SettingsArguments>
    val dashboard: Dashboard?
    val timeline: Timeline?

    suspend fun load(v1uuid: String = "")
    suspend fun reset()

    /**
     * Every store overload suspends, so it must be called from a coroutine.
     */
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
