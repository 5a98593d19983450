/*
 * Contract between the screens and the data layer. State is exposed as LiveData, and commands
 * start connection, playback, demo selection, downloads and server logging. Some streams are
 * MutableLiveData, so callers can also write or reset them. connect and isUpdateDialogShow
 * suspend, so they must be called from a coroutine. content hands out a MediaSequencer for walking
 * the rotation, while nextMediaToPlay carries the media chosen by getNextMedia one at a time.
 */
package com.selrivia.common.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.selrivia.common.AppState
import com.selrivia.common.metrics.MetricsRouter
import com.selrivia.common.repository.config.RootConfig
import com.selrivia.common.repository.models.Dashboard
import com.selrivia.common.repository.models.Media
import com.selrivia.common.repository.models.SettingsArguments

interface Repository {
    val pairingCode: LiveData<String>
    val config: RootConfig
    val clearExoplayerList: MutableLiveData<Boolean>
    val metricsRouter : MetricsRouter

    val appState: LiveData<AppState>
    val settingsLive : MutableLiveData<SettingsArguments>

    val mediaIsDownloaded: LiveData<Media>
    val disconnected: LiveData<Boolean>
    val dashboard: LiveData<Dashboard>
    val content: LiveData<MediaSequencer>
    val _demoMedia: MutableLiveData<Media>
    val contentIsSwitched: LiveData<Boolean>
    val cmsRedirectURL: LiveData<String>
    val showProgress: LiveData<Int>
    val showIntro: LiveData<Boolean>
    val nextMediaToPlay: MutableLiveData<Media>

    val contentMediaCount: Int
    var introIsShown: Boolean

    suspend fun connect()

    fun isRegistered() : Boolean
    fun loadDashboard()
    fun runSavedContent()
    fun getDemoMedia(media: Media)
    fun getDemoContent(playlistId: Long)
    fun contentSwitchApplied()
    fun dashboardIsShown()
    fun playContent()
    fun setStateTodashboard()
    fun cancelAllDownloads()
    fun getMediaLocalPath(media: Media): String
    fun setDashBoardAppState()
    fun selectVenue(venueId: Long)
    fun getNextMedia()
    suspend fun isUpdateDialogShow(): Boolean
    fun downloadMediaIsHandled()
    fun logInfoToserv(msg: String)
    fun logErrToserv(msg: String)
    fun sendStateToserv()
}
