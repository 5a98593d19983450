/*
 * Runs the player's data side. Construction starts load() on IO, which loads config, builds the
 * HTTP service and the Fetch downloader, registers or reuses a stored registration, opens the task
 * socket and then picks dashboard or production playback. Timelines (saved, demo, or pushed by
 * socket tasks) are flattened into currentPlaylist, their cacheable media downloaded, and media
 * handed to the player one at a time through nextMediaToPlay. Single demo media take a separate
 * path: they are queued in _mediaToCache, downloaded one at a time and added to the _mediaToPlay
 * rotation that the content sequencer walks. The shared fields are read and written from IO and
 * Default coroutines, the main thread, Timer threads and Fetch callbacks.
 */
package com.selrivia.common.repository

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Point
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.WindowManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.google.gson.Gson
import com.selrivia.android_tv.App
import com.selrivia.common.AppState
import com.selrivia.common.metrics.MetricsRouter
import com.selrivia.common.repository.api.Api
import com.selrivia.common.repository.api.ApiImpl
import com.selrivia.common.repository.api.SignageService
import com.selrivia.common.repository.api.SocketListener
import com.selrivia.common.repository.api.TimberLoggingInterceptor
import com.selrivia.common.repository.config.RootConfig
import com.selrivia.common.repository.config.RootConfigImpl
import com.selrivia.common.repository.models.AuthRequest
import com.selrivia.common.repository.models.Dashboard
import com.selrivia.common.repository.models.InstanceState
import com.selrivia.common.repository.models.Media
import com.selrivia.common.repository.models.MediaContentType
import com.selrivia.common.repository.models.MediaplanArguments
import com.selrivia.common.repository.models.PlayList
import com.selrivia.common.repository.models.PlaylistArguments
import com.selrivia.common.repository.models.RegRequest
import com.selrivia.common.repository.models.RegResponse
import com.selrivia.common.repository.models.SettingsArguments
import com.selrivia.common.repository.models.Task
import com.selrivia.common.repository.models.TaskResult
import com.selrivia.common.repository.models.Timeline
import com.selrivia.common.repository.models.countCachableMedia
import com.selrivia.common.repository.models.mediaIsCashable
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Extras
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import io.sentry.Sentry
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KClass
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

const val DEF_DASHBOARD_NAME : String = "dashboard.json"

/**
 * Wait between youtube link refreshes; each refresh run schedules the next one with this same
 * delay.
 */
const val REFRESH_YOUTUBE_TIME = 60 * 3 * 60 * 1000L // 3 hours

/**
 * Also implements Logger: every level goes to logToAPI with its own tag, which launches one
 * coroutine per message.
 */
class RepositoryImpl(private val context: Context) : Repository, Logger {
    private var ioJob: CompletableJob = Job()
    /**
     * Only loadYoutubeVideosUrls launches on this scope; other background work here creates a new
     * CoroutineScope for each call.
     */
    private val ioScope = CoroutineScope(ioJob + Dispatchers.IO)

    /**
     * Built in init with fixed folders; its contents are loaded later by load(), before Retrofit
     * reads apiUrl from it.
     */
    private val _config: RootConfig
    /**
     * Configured with the API and socket URLs on every connect attempt; it opens and closes the
     * task socket.
     */
    internal val _api: Api = ApiImpl()
    /**
     * Null until initRetrofit runs inside load(); every _service!! call before that throws.
     */
    private var _service: SignageService? = null
    /**
     * Assigned in load() after connect-related setup starts; touching it earlier (getDemoMedia,
     * getDemoContent, cancelAllDownloads, preloadAllMedia) throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var _downloader: Fetch
    private val _content: MutableLiveData<MediaSequencer>
    private val _appState: MutableLiveData<AppState>
    private val _progress: MutableLiveData<Int>
    private val _contentIsSwitched: MutableLiveData<Boolean>
    private val _mediaIsDownloaded: MutableLiveData<Media>
    private val _pairingCode: MutableLiveData<String>
    private val _pairingIdent: MutableLiveData<String>
    override val cmsRedirectURL: LiveData<String>
    /**
     * Rotation read by the content sequencer on every call. addToRotation appends to it or
     * replaces it with a one-item list, and getDemoContent clears it.
     */
    internal var _mediaToPlay = ArrayList<Media>()
    /**
     * When true, the next finished demo download replaces the rotation instead of extending it.
     * getDemoMedia, onCancelled and updateMediaPlan set it; addToRotation and contentSwitchApplied
     * clear it.
     */
    internal var _contentSwitchIsScheduled = false
    /**
     * Demo media waiting for download. onCompleted finds the finished media here by tag,
     * addToRotation removes it and starts the head of the rest. Downloads from preloadAllMedia are
     * not queued here, so they never reach addToRotation.
     */
    private var _mediaToCache = ArrayList<Media>()
    /**
     * -1 means nothing has been taken from the rotation yet, so next() starts at index 0.
     */
    private var _mediaIndex = -1
    /**
     * Sent as venueId by completeRegistration; 0 until selectVenue is called.
     */
    private var _currentVenueId = 0L
    private val _dashboard: MutableLiveData<Dashboard>
    internal val _disconnected: MutableLiveData<Boolean>

    private var _connectivityMonitor: Job? = null
    private var _statsMonitor: Job? = null
    private var _cacheCleanupTimer: TimerTask? = null
    /**
     * Pending next-stage task of a contentplan; startTimeline and getDemoMedia cancel it so an old
     * timeline cannot switch stages later.
     */
    private var _timelineTask: TimerTask? = null
    /**
     * Pending re-registration; reRegister cancels it before scheduling a new one.
     */
    private var _reregistrationTimer: TimerTask? = null
    /**
     * Countdown of cacheable downloads for the current task. onCompleted lowers it while it is
     * above 2 and calls completeCurrentTask once it reads 2. Counts of 0 or 1 complete the task in
     * startTimeline or runTimelineStage instead.
     */
    var downloadsNumber = 0
    /**
     * Id of the socket task in progress; 0 means none, and then completeCurrentTask and
     * compileTaskCrash send nothing.
     */
    var currentTaskId = 0L
    /**
     * Index in currentPlaylist.media of the next media getNextMedia looks at. getNextMediaIndex
     * wraps it to 0 past the end, and startTimeline resets it.
     */
    private var nextMediaIndex = 0
    /**
     * Latest scheduled youtube refresh. Each run replaces it, so cancelling the stored task stops
     * the chain.
     */
    private var _refreshYoutubeLinks: TimerTask? = null
    /**
     * Built by startTimeline and runTimelineStage; getNextMedia, contentMediaCount and the youtube
     * refresh read only its media list.
     */
    internal var currentPlaylist: PlayList? = null

    override val _demoMedia: MutableLiveData<Media>
    override val nextMediaToPlay: MutableLiveData<Media>
    override val metricsRouter: MetricsRouter
    override val clearExoplayerList: MutableLiveData<Boolean>
    override val showIntro: LiveData<Boolean>
    /**
     * Time in ms of the last stats check that saw statsChanged newer than the previous one.
     */
    private var _lastStatsDump = 0L

    /**
     * Runs after the property initializers above, so ioScope and _api already exist. initErrorsMap
     * reads an asset synchronously on the constructing thread, and a missing asset makes
     * construction throw.
     */
    init {
        val baseFolder = context.cacheDir.absolutePath
        val appFolder = context.applicationInfo.dataDir
        // Media go to app-specific external storage, or to internal filesDir when
        // getExternalFilesDir returns null.
        val videoFolder =
                context.getExternalFilesDir(null)?.absolutePath ?: context.filesDir.absolutePath

        _config =
                RootConfigImpl(
                        baseFolder,
                        appFolder,
                        videoFolder,
                        initErrorsMap()
                )

        // One sequencer for the repository's whole life. Its methods read _mediaToPlay and
        // _mediaIndex on each call, so they follow a replaced or changed rotation without a new
        // LiveData value.
        _content = MutableLiveData<MediaSequencer>(object : MediaSequencer {
            override fun hasIPTV(): Boolean {
                return _mediaToPlay.filter{ it.isIPTV }.isNotEmpty()
            }

            // Wraps around: with 3 media the cursor goes 0, 1, 2, 0. The modulo keeps the index in
            // range even if the list shrank since the last call.
            override fun next(): Media? {
                if (_mediaToPlay.isEmpty()) {
                    return null
                }
                _mediaIndex = if (_mediaIndex < 0) {
                    0
                } else {
                    (_mediaIndex + 1) % _mediaToPlay.size
                }
                return _mediaToPlay[_mediaIndex]
            }

            // Uses the first entry equal to media. The last entry peeks back to the first, and
            // _mediaIndex does not move.
            override fun peekNextTo(media: Media): Media? {
                val index = _mediaToPlay.indexOf(media)
                if (index < 0) {
                    return null
                }
                val nextIndex = (index + 1) % _mediaToPlay.size
                return _mediaToPlay[nextIndex]
            }

            // Walks backwards with wraparound until an entry has the wanted type, or any entry for
            // MEDIA_CONTENT_ANY. With [A, B, C], media A and any type, prevIndex 0 becomes 3, then
            // 2, so C is returned. The media itself is checked last, and null follows a full
            // circle without a match.
            override fun peekPrevTo(media: Media, type: MediaContentType): Media? {
                val index = _mediaToPlay.indexOf(media)
                if (index < 0) {
                    return null
                }
                var prevIndex = index

                while (true) {
                    if (prevIndex <= 0) {
                        prevIndex = _mediaToPlay.size
                    }
                    prevIndex--
                    if (type == MediaContentType.MEDIA_CONTENT_ANY || _mediaToPlay[prevIndex].type == type) {
                        return _mediaToPlay[prevIndex]
                    }
                    if (prevIndex == index) {
                        return null
                    }
                }
            }

            override fun getById(mediaId: Long): Media? =
                    _mediaToPlay.find { it.id == mediaId }

            // -1 for null as well as for media not in the rotation.
            override fun indexOf(media: Media?): Int {
                return media?.let { _mediaToPlay.indexOf(it) } ?: -1
            }

        })
        // AppState values are compared by order in this class (>=, ranges), so the state sequence
        // decides which checks pass.
        _appState = MutableLiveData<AppState>(AppState.INIT)
        // null means no download indicator. A download posts 1 when it is queued, then its
        // percent, then null when it ends or fails.
        _progress = MutableLiveData<Int>(null)
        _contentIsSwitched = MutableLiveData<Boolean>(_contentSwitchIsScheduled)
        _mediaIsDownloaded = MutableLiveData<Media>(null)
        _pairingCode = MutableLiveData<String>("")
        _pairingIdent = MutableLiveData<String>("")
        // Must stay after _pairingIdent is assigned, since the pairingIdent getter returns that
        // field. Transformations.map recomputes the URL only while it has observers. Manufacturer
        // and model are URL-encoded, but the identifier is inserted as is.
        cmsRedirectURL =
                Transformations.map(pairingIdent) {
                    val m1 = URLEncoder.encode(Build.MANUFACTURER, "utf-8")
                    val m2 = URLEncoder.encode(Build.MODEL, "utf-8")
                    "${config.branch.baseServPath}displays/code/$it?utm_source=app-mobile&manufacturer=$m1&model=$m2"
                }
        _dashboard = MutableLiveData<Dashboard>(null)
        _disconnected = MutableLiveData<Boolean>(false)
        _demoMedia = MutableLiveData<Media>(null)
        nextMediaToPlay = MutableLiveData<Media>(null)
        metricsRouter = MetricsRouter(_config, context)
        clearExoplayerList = MutableLiveData<Boolean>(false)
        // The constructor returns without waiting, so appState moves from INIT through LOADED and
        // CONNECTED asynchronously.
        CoroutineScope(Dispatchers.IO).launch { load() }
        // True from LOADED onwards while stats do not record the intro as shown. Here a null flag
        // counts as not shown, while the introIsShown getter counts null as shown.
        showIntro =
                Transformations.map(_appState) {
                    (it >= AppState.LOADED && config.statsManager.stats.introIsShown != true)
                }

    }

    val service: SignageService?
        get() = _service

    override val config: RootConfig
        get() = _config

    override val content: LiveData<MediaSequencer>
        get() = _content

    override val appState: LiveData<AppState>
        get() = _appState

    override val showProgress: LiveData<Int>
        get() = _progress

    override val contentIsSwitched: LiveData<Boolean>
        get() = _contentIsSwitched

    /**
     * Resets both the flag and the observable, so the next finished download appends again.
     */
    override fun contentSwitchApplied() {
        _contentSwitchIsScheduled = false
        _contentIsSwitched.postValue(false)
    }

    /**
     * Uses setValue, so it must be called on the main thread.
     */
    override fun downloadMediaIsHandled() {
        _mediaIsDownloaded.value = null
    }

    override val mediaIsDownloaded: LiveData<Media>
        get() = _mediaIsDownloaded

    override val pairingCode: LiveData<String>
        get() = _pairingCode

    val pairingIdent: LiveData<String>
        get() = _pairingIdent

    /**
     * Counts as registered once settings are stored in the profile, whatever connect() did.
     */
    override fun isRegistered(): Boolean {
        return config.profile.settings != null
    }

    override val dashboard: LiveData<Dashboard> get() = _dashboard

    override val disconnected: LiveData<Boolean> get() = _disconnected

    override val settingsLive: MutableLiveData<SettingsArguments> get() = config.profile.settingsLive

    private fun startFakePlaylist() {
        currentPlaylist?.let {
            preloadAllMedia(it.media)
            MainScope().launch {
                delay(1000)
                getNextMedia()
            }
        }
    }

    /**
     * Does nothing without a playlist. It queues downloads for uncached media, refreshes youtube
     * links and restarts the refresh chain. After one second on the main scope, it posts the first
     * media through getNextMedia.
     */
    private fun startPlaylist() {
        currentPlaylist?.let {
            preloadAllMedia(it.media)
            loadYoutubeVideosUrls(it.media, initSet = true)

            try {
                // Cancel before scheduling, so only the newest refresh chain keeps running.
                _refreshYoutubeLinks?.cancel()
            } catch (e: Exception) {
                Timber.e("youtube timer cancel exception")
            }

            startTimerForRefreshYoutubeLinks()


            MainScope().launch {
                delay(1000)
                getNextMedia()
            }
        }
    }

    /**
     * Each run reloads links for whatever currentPlaylist holds at that moment, then schedules the
     * next run.
     */
    private fun startTimerForRefreshYoutubeLinks() {

        val timer = Timer()
        val timerTask = object : TimerTask() {
            override fun run() {
                Timber.d("youtube timer finished")
                loadYoutubeVideosUrls(currentPlaylist!!.media, initSet = false)
                startTimerForRefreshYoutubeLinks()
            }
        }
        // The task reschedules itself on a new Timer each run.
        timer.schedule(timerTask, REFRESH_YOUTUBE_TIME)
        // Stored so that startPlaylist can cancel the pending run.
        _refreshYoutubeLinks = timerTask
    }

    /**
     * Skips media that are not cacheable or are already on disk. The tag holds the media id, which
     * onCompleted turns back into a Long.
     */
    private fun preloadAllMedia(mediaList: List<Media>) {

        for (m in mediaList) {

            if (!mediaIsCashable(m)) {
                continue
            }
            if (config.profile.mediaIsCached(m)) {
                continue
            }
            // Posted when the download is queued, so the indicator shows before the first progress
            // callback.
            _progress.postValue(1)
            val request =
                    Request(m.downloadUrl, _config.profile.mediaPath(m)).apply {
                        tag = m.id.toString()
                        priority = Priority.HIGH
                        extras = Extras(mapOf(TYPE_EXTRA to TYPE_CONTENT))
                        addHeader(CONTENT_CHECKSUM_MD5, m.digest)
                        networkType = NetworkType.ALL
                    }
            // Empty callbacks: results arrive through the FetchListener added in initDownloader.
            _downloader.enqueue(request, { }, { })
        }
    }

    private fun loadYoutubeVideosUrls(mediaList: List<Media>, initSet: Boolean) {
        ioScope.launch {
            loadYoutubeVideosUrlsTask(mediaList, initSet)
        }
    }

    /**
     * Posts null when there is no playlist or it is empty. Otherwise it skips cacheable media that
     * is not on disk yet. It leaves nextMediaIndex one past the media it posted, so the next
     * call continues from there.
     */
    override fun getNextMedia() {
        currentPlaylist?.let { playlist ->
            if (playlist.media.size <= 0) {
                nextMediaToPlay.postValue(null)
            } else {
                var isSet = false
                // Each pass takes the media at nextMediaIndex and advances the index, whether the
                // media is posted or skipped.
                while (!isSet) {
                    val i = getNextMediaIndex()

                    val media = playlist.media[i]
                    Timber.d("getNextMedia: ${media.id} ${media.name} $i")
                    when {
                        // Non-cacheable media are posted without any disk check.
                        !mediaIsCashable(media) -> {
                            nextMediaToPlay.postValue(media)
                            isSet = true
                            nextMediaIndex++
                        }
                        // mediaIsCashable is already true here, since the first branch did not
                        // match.
                        mediaIsCashable(media) && config.profile.mediaIsCached(media) -> {
                            nextMediaToPlay.postValue(media)
                            isSet = true
                            nextMediaIndex++
                        }
                        else -> {
                            // Uncached media is skipped, not waited for; its download may finish
                            // before the index comes round to it again.
                            nextMediaIndex++
                        }
                    }
                }
            }
        } ?: nextMediaToPlay.postValue(null)
    }

    /**
     * Wraps past the end: with 3 media and nextMediaIndex 3, it sets the field to 0 and returns 0.
     * With no playlist it returns 0.
     */
    private fun getNextMediaIndex(): Int {
        currentPlaylist?.let {
            return if (nextMediaIndex > it.media.size - 1) {
                nextMediaIndex = 0
                0
            } else {
                nextMediaIndex
            }
        } ?: return 0
    }

    /**
     * Same path that downloads are written to, so a cached media can be played from it.
     */
    override fun getMediaLocalPath(media: Media): String {
        return config.profile.mediaPath(media)
    }


    /**
     * Reads config.branch.apiUrl, so it must run after _config.load().
     */
    private fun initRetrofit() {
        val retrofit =
                Retrofit.Builder()
                        .baseUrl(config.branch.apiUrl)
                        .client(configureAPIClient())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()

        _service = retrofit.create(SignageService::class.java)
    }

    private fun configureAPIClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // OkHttp runs application interceptors in the order they are added, so both loggers see
        // requests after RepositoryInterceptor has handled them.
        builder.addInterceptor(RepositoryInterceptor())
        val logger = HttpLoggingInterceptor()
        logger.level = HttpLoggingInterceptor.Level.BODY
        // keep the bearer token out of the request logs
        logger.redactHeader("Authorization")
        builder.addInterceptor(logger).addInterceptor(TimberLoggingInterceptor())
        return builder.build()
    }

    /**
     * Cancels any previous monitor first, so one loop runs. Every 60 s, if stats exist and
     * statsChanged is later than the last recorded check, the current time is stored.
     */
    private fun monitorStatsChange() {
        _statsMonitor?.cancel()
        _statsMonitor =
                CoroutineScope(Dispatchers.Default).launch {
                    while (true) {
                        if (config.statsManager.statsState.isNotEmpty() &&
                                        config.statsManager.statsChanged > _lastStatsDump
                        ) {
                            _lastStatsDump = System.currentTimeMillis()
                        }
                        delay(60000)
                    }
                }
    }

    /**
     * The getter treats null as shown. The setter records only true; assigning false changes
     * nothing.
     */
    override var introIsShown: Boolean
        get() = config.statsManager.stats.introIsShown != false
        set(isShown) {
            if (isShown) {
                config.statsManager.setIntroIsShown()
            }
        }

    /**
     * Registered devices switch to production and replay the saved content; others only enter the
     * demo player state.
     */
    override fun playContent() {
        when (isRegistered()) {
            true -> {
                _appState.postValue(AppState.PROD_CONTENT_PLAYER)
                runSavedContent()
            }
            false -> _appState.postValue(AppState.DEMO_CONTENT_PLAYER)
        }
    }


    /**
     * Reuses the stored registration and token when present and requests them otherwise, storing
     * both each time. The loop repeats only on UnknownHostException, with no pause between tries.
     * A 401 ends it and starts reRegister; any other exception is logged, sent to Sentry and ends
     * it.
     */
    override suspend fun connect() {

        try {
            var reg: RegResponse? = null
            // retry while the host is unreachable and no registration is known yet
            while (reg == null) {
                try {
                    _api.configure(config.branch.apiUrl, config.branch.wsUrl)
                    reg =
                            if (config.profile.registration.secretKey.isBlank())
                                    _service!!.register(RegRequest(uuid = config.profile.instanceID))
                            else config.profile.registration
                    // A registration without uuid takes the device instanceID before it is used
                    // for authorization and stored.
                    if (reg.uuid.isEmpty()) {
                        reg.uuid = config.profile.instanceID
                    }

                    val auth =
                            if (config.profile.authorization.accessToken.isBlank())
                                    _service!!.authorize(
                                            AuthRequest(secretKey = reg.secretKey, uuid = reg.uuid)
                                    )
                            else config.profile.authorization

                    config.profile.store(reg)
                    config.profile.store(auth)

                    // _pairingCode gets the identifier first and is then overwritten with reg.code
                    // when that is non-empty, so observers may see both values. pairingIdent stays
                    // the identifier, which cmsRedirectURL uses.
                    _pairingCode.postValue(reg.identifier)
                    _pairingIdent.postValue(reg.identifier)

                    if (reg.code == "") {
                        _pairingCode.postValue(reg.identifier)
                    } else {
                        _pairingCode.postValue(reg.code)
                    }

                    val code = reg.identifier
                    // The socket is opened with the identifier and the access token, and its
                    // events go to socketHandler.
                    _api.initSocket(code, socketHandler(), auth.accessToken)
                    Timber.d("connect success, pairing code: $code")
                } catch (e: UnknownHostException) {
                    Timber.e("connect success error: $e")
                }
            }
        } catch (e: HttpException) {
            Timber.e("HTTP error, details: $e")
            when (e.code()) {
                401 -> {
                    reRegister()
                }
            }
        } catch (e: Exception) {
            Timber.e("connect error: $e")
            Sentry.capture(e)
        }
    }

    private fun authorized(): Boolean {
        return config.profile.authorization.accessToken.isNotEmpty()
    }

    override fun selectVenue(venueId: Long) {
        _currentVenueId = venueId
    }

    override val contentMediaCount: Int get() = currentPlaylist?.media?.size ?: 0

    /**
     * Ignored once production content is playing. It cancels every download and any stage timer
     * and marks a content switch, so this media replaces the rotation when it is ready. When the
     * media is cached or not cacheable, cache() sets _demoMedia with setValue, so callers must be
     * on the main thread.
     */
    override fun getDemoMedia(media: Media) {

        if (_appState.value == AppState.PROD_CONTENT_PLAYER) {
            return
        }

        metricsRouter.trackFirebaseDemoMediaIsShown(media)
        _contentIsSwitched.postValue(false)
        _mediaIsDownloaded.postValue(null)
        Timber.d("add demo media, media: ${media.id}")
        _downloader.cancelAll()
        _contentSwitchIsScheduled = true
        _mediaToCache.clear()
        _timelineTask?.cancel()
        _mediaToCache.add(media)
        if (_mediaToCache.isNotEmpty()) {
            cache(_mediaToCache[0])
        }
    }

    /**
     * The flag starts as connected and is shared with monitorConnectivityTask. The previous
     * monitor is cancelled first.
     */
    private fun monitorConnectivity() {
        _connectivityMonitor?.cancel()
        val connected = AtomicBoolean(true)

        _connectivityMonitor =
                CoroutineScope(Dispatchers.IO).launch {
                    monitorConnectivityTask(connected, this@RepositoryImpl)
                }
    }

    /**
     * On API 23 and later, connected means an active network with a Wi-Fi, cellular, ethernet or
     * VPN transport. Other transports count as disconnected. Older versions use
     * NetworkInfo.isConnected.
     */
    fun isConnected(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= 23) {
            cm.activeNetwork?.let {
                    cm.getNetworkCapabilities(it)?.let {
                        it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                                it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    }
                } ?: false
        } else {
            cm.activeNetworkInfo?.let { ni -> ni.isConnected } ?: false
        }
    }

    /**
     * Ignored during production playback. It clears the rotation and its cursor, so next() returns
     * null until new media arrive. The playlist is stored in the profile and started with
     * localStart true, so the playlist branches of startTimeline complete no task.
     */
    override fun getDemoContent(playlistId: Long) {

        if (_appState.value == AppState.PROD_CONTENT_PLAYER) {
            return
        }
        _mediaToPlay.clear()
        _mediaIndex = -1
        _downloader.cancelAll()
        _appState.postValue(AppState.DEMO_CONTENT_PREPARATION)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val playlist = _service!!.getDemoContent(playlistId)
                config.profile.store(playlist)
                startTimeline(playlist, true)
            } catch (e: Exception) {
                Timber.e("demo playlist error: $e")
                Sentry.capture(e)
            }
        }
    }

    /**
     * A saved timeline takes priority; otherwise the last demo media is replayed, if any, on the
     * main thread, which cache() needs for media already on disk.
     */
    override fun runSavedContent() {
        CoroutineScope(Dispatchers.Default).launch {
            if (config.profile.timeline != null) {
                // localStart true: replaying saved content does not complete a socket task through
                // the playlist branches.
                startTimeline(config.profile.timeline!!, true)
            } else {
                _demoMedia.value?.let {
                    withContext(Dispatchers.Main) { getDemoMedia(it) }
                }
            }
        }
    }


    /**
     * Value for the Authorization header of every service call below.
     */
    fun authParam(): String {
        return "Bearer ${config.profile.authorization.accessToken}"
    }

    /**
     * Order matters: config loads before Retrofit reads apiUrl, and the downloader exists before
     * connect. connect and checkRegistration, either of which may start reRegister on a 401,
     * finish before CONNECTED is posted. LOADED is posted before connecting, so showIntro can turn
     * true early. Registered devices get the saved volume (1 when unset) and production state;
     * others get the dashboard.
     */
    private suspend fun load() {
        _config.load()
        metricsRouter.trackAppLaunch()
        initRetrofit()
        _appState.postValue(AppState.LOADED)
        _downloader = initDownloader()
        connect()
        checkRegistration()
        _appState.postValue(AppState.CONNECTED)
        monitorConnectivity()
        monitorStatsChange()
        getInstanceDetails()
                .apply {
                    Timber.d(this)
                    logInfo(this)
                }
        when (isRegistered()) {
            true -> {
                setupAudio(config.profile.settings?.volume ?: 1)
                _appState.postValue(AppState.PROD_CONTENT_PLAYER)
                logInfo("app is loaded - registered")
            }
            false -> {
                loadDashboard()
                _appState.postValue(AppState.VENUE_DASHBOARD)
                logInfo("app is loaded - demo")
            }
        }
    }


    /**
     * Waits 100 ms, then closes the socket, resets state to INIT and runs reRegisterTask on IO.
     * Cancelling the pending task first means several 401s within that window lead to one run.
     */
    fun reRegister() {

        _reregistrationTimer?.cancel()
        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                this@RepositoryImpl._api.closeSocket()
                this@RepositoryImpl._appState.postValue(AppState.INIT)

                CoroutineScope(Dispatchers.IO).launch {
                    reRegisterTask(this@RepositoryImpl)
                }
            }
        }
        timer.schedule(task, 100)
        _reregistrationTimer = task

    }

    private fun trackMetrics(eventName: String, details: String? = null) {
        try {
            App.appsFlyerInstance.logEvent(context, eventName, HashMap<String, Any>())
            logAppsFlyer(eventName, details)
            Timber.d("event: $eventName, details: $details")
        } catch (e: Exception) {
            Timber.e("Track metrics error: $e")
        }
    }


    /**
     * Device facts for the startup log. Any exception makes the result "n/a".
     */
    private fun getInstanceDetails(): String {
        return try {
            val m1 = URLEncoder.encode(Build.MANUFACTURER, "utf-8")
            val m2 = URLEncoder.encode(Build.MODEL, "utf-8")
            val osVersion = Build.VERSION.RELEASE
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display: Display? = wm?.defaultDisplay
            val size = Point()
            display?.getSize(size)

            val width = size.x
            val height = size.y

            """
                    "manufacturer": "$m1", "model": "$m2","android": "$osVersion","app": "3.1.6 display": {"width": "$width","height": "$height"}
            """.trimIndent()
        } catch (e: Exception) {
            "n/a"
        }
    }

    /**
     * Each message gets its own IO coroutine, so messages may finish in any order.
     */
    private fun logToAPI(tag: String, msg: String, details: String? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            logToAPITask(tag, this@RepositoryImpl, msg, details)
        }
    }

    override fun logInfo(msg: String, details: String?) {
        logToAPI("info ", msg, details)
    }

    override fun logWarn(msg: String) {
        logToAPI("warning", msg)
    }

    override fun logError(msg: String) {
        logToAPI("error", msg)
    }

    private fun logStats(msg: String) {
        logToAPI("stats", msg)
    }

    private fun logAppsFlyer(afTag: String, details: String? = null) {
        logToAPI("appsflyer", afTag, details)
    }

    override fun logInfoToserv(msg: String) {
        logInfo(msg)
    }

    override fun logErrToserv(msg: String) {
        logError(msg)
    }

    /**
     * Empty task lists are dropped before a coroutine is started. A rejection goes straight to
     * reRegister, while a failure is only logged.
     */
    private fun socketHandler(): SocketListener {
        return object : SocketListener {
            override fun onOpen() {
                Timber.d("socket is open")
                logInfo("socket is open")
            }

            override fun onClosing() {
                Timber.d("socket is closing")
            }

            override fun onTasks(tasks: List<Task>) {
                if (tasks.isEmpty()) {
                    return
                }
                CoroutineScope(Dispatchers.Default).launch {
                    onTasksTask(tasks, this@RepositoryImpl)
                }
            }

            override fun onFailure(error: Throwable) {
                Timber.e("socket failure: $error")
                logError("socket failure: $error")
            }

            override fun onRejected() {
                Timber.d("socket rejected, reregister flow")
                reRegister()
            }
        }
    }

    /**
     * Reports the task as failed to the server; id 0 does nothing. currentTaskId and
     * downloadsNumber are reset only when that report itself throws. onError calls this for every
     * failed download.
     */
    fun compileTaskCrash(message: String, taskId: Long) {
        if (taskId != 0L) {
            Timber.e("Task completion failed " + message + " " + taskId)
            logError("Task completion failed " + message + " " + taskId)
            Log.e(TAG, "compileTaskCrash: ")
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    _service!!.taskIsFailed(
                            taskId,
                            TaskResult(
                                    message
                            ),
                            authParam()
                    )
                } catch (e: Exception) {
                    Timber.e("Task status (failed) processing error, details: id=$taskId $e")
                    logError("task status (failed) error: id=$taskId $e")
                    currentTaskId = 0
                    downloadsNumber = 0
                }
            }
        }
    }

    /**
     * Waits 500 ms, then calls reRegister, which adds its own 100 ms.
     */
    fun unregister() {
        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                reRegister()
            }
        }
        timer.schedule(task, 500)
    }

    fun sendLogsToserver() {
        val f = _config.profile.logsPath
        // runBlocking holds the calling thread until sendLogsTask returns.
        runBlocking {
            sendLogsTask(f, this@RepositoryImpl)
        }
    }

    /**
     * The getState result is discarded: the call only tests the stored token, and a 401 starts
     * re-registration.
     */
    private suspend fun checkRegistration() {
        Timber.d("check registration")
        try {
            _service!!.getState(authParam())
        } catch (e: HttpException) {
            Timber.e("HTTP error, details: $e")
            when (e.code()) {
                401 -> {
                    reRegister()
                }
            }
        } catch (e: Exception) {
            Timber.e("Check registration error, details: $e")
            Sentry.capture(e)
        }
    }

    /**
     * Returns early at PROD_CONTENT_PLAYER or any later state. The production state is posted
     * before sendState, so it stays even when the request fails.
     */
    suspend fun completeRegistration() {
        Timber.d("signup is complete")
        val state = _appState.value ?: AppState.INIT
        if (state >= AppState.PROD_CONTENT_PLAYER) {
            return
        }
        try {
            _appState.postValue(AppState.PROD_CONTENT_PLAYER)
            val instanceState = InstanceState(venueId = _currentVenueId)
            _service!!.sendState(instanceState, authParam())
            metricsRouter.trackSignUpCompleted()
        } catch (e: HttpException) {
            Timber.e("HTTP error, details: $e")
            when (e.code()) {
                401 -> {
                    reRegister()
                }
            }
        } catch (e: Exception) {
            Timber.e("Registration completion error, details: $e")
            Sentry.capture(e)
        }
    }

    /**
     * Three timeline shapes are handled: an embedded playlist, mediaType "playlist" ordered by its
     * first schedule entry, and "contentplan", which plays in time-based stages. Each resets
     * nextMediaIndex and cancels any pending stage timer first so the old timeline cannot
     * take over again.
     */
    suspend fun startTimeline(timeline: Timeline, localStart: Boolean) {

        return withContext(Dispatchers.Default) {
            // Posted before anything else, so observers can drop the old player list before new
            // media arrive.
            clearExoplayerList.postValue(true)
            nextMediaIndex = 0
            _timelineTask?.cancel()
            Log.d(TAG, "startTimeline: $timeline local: $localStart")

            if (timeline.playlist != null) {
                downloadsNumber = countCachableMedia(timeline.playlist!!.media, config)
                // With at most one cacheable media, the onCompleted countdown never reaches 2, so
                // a task-started timeline is completed here.
                if (downloadsNumber <= 1 && !localStart) completeCurrentTask()
                val mediaList = timeline.playlist?.let { getMediaWithoutStopImage(it.media) }
                currentPlaylist = PlayList("12.09.2021", 100011, mediaList!!, "fake playlist", "state", "12.09.2021")
                startPlaylist()
            } else if (timeline.mediaType == "playlist") {

                downloadsNumber = countCachableMedia(timeline.media!!, config)
                if (downloadsNumber <= 1 && !localStart) completeCurrentTask()

                // Order comes from the first schedule entry's ids. Media not listed there are left
                // out, and an id listed twice plays twice.
                val mediaIdList = timeline.schedule?.get(0)?.mediaIds ?: arrayListOf()

                Log.d(TAG, "startTimeline: $mediaIdList")

                val mediaList = timeline.media?.let { getMediaWithoutStopImageInOrder(it, mediaIdList) }
                currentPlaylist = PlayList("12.09.2021", 100011, mediaList!!, "fake playlist", "state", "12.09.2021")
                startPlaylist()
            } else if (timeline.mediaType == "contentplan") {
                downloadsNumber = countCachableMedia(timeline.media!!, config)
                // Unlike the playlist branches, this one completes the task even when localStart
                // is true.
                if (downloadsNumber <= 1) completeCurrentTask()
                runTimelineStage(timeline)
            }
        }
    }

    /**
     * Keeps media whose originalId is set and does not convert to 1; a null originalId is dropped
     * as well.
     */
    private fun getMediaWithoutStopImage(medias: ArrayList<Media>): ArrayList<Media> {
        val newMedias = arrayListOf<Media>()
        for (media in medias) {
            if (media.originalId != null && media.originalId?.toInt() != 1) {
                newMedias.add(media)
            }
        }
        return newMedias
    }
    /**
     * Same filter for a plain List; runTimelineStage passes the stage list from MediaScheduler
     * here.
     */
    private fun getMediaWithoutStopImage(medias: List<Media>): ArrayList<Media> {
        val newMedias = arrayListOf<Media>()
        for (media in medias) {
            if (media.originalId != null && media.originalId?.toInt() != 1) {
                newMedias.add(media)
            }
        }
        return newMedias
    }

    /**
     * Each id adds every media with that id, and unknown ids add nothing. No originalId check is
     * made here.
     */
    private fun getMediaWithoutStopImageInOrder(medias: ArrayList<Media>,mediaIds:ArrayList<Long>): ArrayList<Media> {
        val newMedias = arrayListOf<Media>()
        for (mediaId in mediaIds){
            for (media in medias){
                if (mediaId == media.id){
                    newMedias.add(media)
                }
            }
        }
        return newMedias
    }

    /**
     * Runs on its own coroutine. The id is zeroed after the call, so later calls send nothing
     * until a new task arrives. With _service null, the ?. call sends nothing, but the id is still
     * logged and zeroed.
     */
    private fun completeCurrentTask() {
        CoroutineScope(Dispatchers.Default).launch {
            try {
                if (currentTaskId != 0L) {
                    _service?.taskIsCompleted(currentTaskId, TaskResult(), authParam())
                    Timber.i("Task is complete: id=$currentTaskId a")
                    logInfo("Task is complete: id=$currentTaskId a")
                    currentTaskId = 0
                }
            } catch (e: Exception) {
                Timber.e("startTimeline: complete taskid $currentTaskId exception $e")
                logError("startTimeline: complete taskid $currentTaskId exception $e")
            }
        }
    }

    /**
     * Plays the stage in force now and schedules itself for the next boundary. MediaScheduler
     * gives the stage media and the delay, the playlist restarts through startPlaylist, and a
     * Timer runs runTimelineStageTask when the stage ends. _timelineTask keeps the pending task,
     * so a new timeline or demo media can cancel it.
     */
    fun runTimelineStage(timeline: Timeline) {

        val (momentList, timelineTaskDelay) =
            MediaScheduler.calcMomentListAndChangeDelay(timeline)
        downloadsNumber = countCachableMedia(momentList, config)
        if (downloadsNumber <= 1) completeCurrentTask()

        val mediaList = getMediaWithoutStopImage(momentList)

        currentPlaylist = PlayList("12.09.2021", 100011, mediaList, "timeline_stage_playlist", "state", "12.09.2021")
        startPlaylist()

        Timber.d("timeline: current stage media is $momentList")
        Timber.d("timeline: next timeline stage is scheduled in $timelineTaskDelay ms")
        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                // Cancelling the task that is already running only stops it from being run again.
                _timelineTask?.cancel()

                CoroutineScope(Dispatchers.Default).launch {
                    runTimelineStageTask(this@RepositoryImpl, timeline)
                }
            }
        }
        timer.schedule(task, timelineTaskDelay)
        _timelineTask = task
    }

    /**
     * Gson parses the arguments before the coroutine starts, so malformed JSON throws to the
     * caller. The fetch and switch then run on a new IO coroutine, and this function returns
     * before the plan is applied.
     */
    suspend fun updateMediaPlan(task: Task) {
        Timber.d("task->update mediaplan")

        val mediaplanArgs = Gson().fromJson(task.attributes.arguments, MediaplanArguments::class.java)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val mediaplan = _service!!.getMediaplan(mediaplanArgs.mediaplanId, authParam())
                // An unfinished earlier task is marked as a content switch and reported failed
                // before the new one is taken.
                if (currentTaskId != 0L) {
                    _contentSwitchIsScheduled = true
                    compileTaskCrash("new task is recieved", currentTaskId)
                }
                _downloader.cancelAll()
                delay(500)
                // The new id is taken only after the fetch succeeded, so a failed fetch leaves the
                // previous task id.
                currentTaskId = task.id
                downloadsNumber = 0
                config.profile.store(mediaplan)
                startTimeline(mediaplan, false)
            } catch (e: HttpException) {
                Timber.e("HTTP error, details: $e")
                when (e.code()) {
                    401 -> {
                        reRegister()
                    }
                }
            } catch (e: Exception) {
                Timber.e("update mediaplan error, details: $e")
                Sentry.capture(e)
            }
        }
    }

    private suspend fun updatePlaylist(task: Task) {
        Timber.d("task->update playlist")

        val playlistArgs =
                Gson().fromJson(task.attributes.arguments, PlaylistArguments::class.java)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val playlist = _service!!.getPlaylist(playlistArgs.playlistId, authParam())
                _downloader.cancelAll()
                delay(500)
                config.profile.store(playlist)
                startTimeline(playlist, false)
                // State is reported after startTimeline returns; the downloads it started may
                // still be running. A null mediaType is sent as "timeline" and a null mediaId as
                // 0.
                val instanceState =
                        InstanceState(
                                mediaType = if (playlist.mediaType == null) "timeline" else
                                        playlist.mediaType!!,
                                mediaId = playlist.mediaId ?: 0L
                        )
                _service!!.sendState(instanceState, authParam())
            } catch (e: HttpException) {
                Timber.e("HTTP error, details: $e")
                when (e.code()) {
                    401 -> {
                        reRegister()
                    }
                }
            } catch (e: Exception) {
                Timber.e("update playlist error, details: $e")
                Sentry.capture(e)
                // Rethrows inside the launched coroutine, not to the caller of updatePlaylist.
                throw e
            }
        }
    }

    suspend fun updateSettings(task: Task) {
        Timber.d("task->update settings")
        val args = Gson().fromJson(task.attributes.arguments, SettingsArguments::class.java)
        // Settings are stored before the volume is applied, so a setupAudio failure leaves them
        // saved.
        config.profile.store(args)
        setupAudio(args.volume)
    }

    /**
     * Progress is reported at most once a second. A failed download is retried up to
     * MAX_ATTEMPTS_FOR_FAIL_DOWNLOAD times and resumed when the network returns. Results are
     * handled by the listener from downloadHandler.
     */
    private fun initDownloader(): Fetch {

        val okHttpClient =
                OkHttpClient.Builder()
                        .build()
        val fetchConfiguration: FetchConfiguration =
                FetchConfiguration.Builder(context)
                        .setProgressReportingInterval(1000L)
                        .setHttpDownloader(OkHttpDownloader(okHttpClient))
                        .enableHashCheck(true)
                        .setAutoRetryMaxAttempts(MAX_ATTEMPTS_FOR_FAIL_DOWNLOAD)
                        .enableRetryOnNetworkGain(true)
                        .build()

        val fetch: Fetch = Fetch.getInstance(fetchConfiguration)
        fetch.addListener(downloadHandler())
        return fetch
    }

    /**
     * Queues the download when the media is cacheable and not on disk; onCompleted later finds it
     * in _mediaToCache by its tag. Otherwise _demoMedia is set at once with setValue, which needs
     * the main thread. The check uses profile.mediaIsCacheable, while preloadAllMedia uses the
     * top-level mediaIsCashable.
     */
    private fun cache(media: Media) {

        if (config.profile.mediaIsCacheable(media) && !config.profile.mediaIsCached(media)) {
            _progress.postValue(1)
            val request =
                    Request(
                                    media.downloadUrl,
                                    _config.profile.mediaPath(media)
                            )
                            .apply {
                                tag = media.id.toString()
                                priority = Priority.HIGH
                                extras = Extras(mapOf(TYPE_EXTRA to TYPE_CONTENT))
                                addHeader(CONTENT_CHECKSUM_MD5, media.digest)
                                networkType = NetworkType.ALL
                            }
            _downloader.enqueue(request, { }, { })
        } else {
            _demoMedia.value = media
        }
    }

    override fun setDashBoardAppState() {
        // setValue: main thread only.
        _appState.value = AppState.VENUE_DASHBOARD
    }

    override fun dashboardIsShown() {

    }

    /**
     * Posts the stored dashboard at once, then fetches a new one on IO. When the fetch fails, the
     * stored dashboard is used, or else the bundled dashboard.json asset. When the stored
     * dashboard has venues, each venue without a playlist gets its demo playlist fetched in turn
     * before the single post. A failure is skipped for that venue only.
     */
    override fun loadDashboard() {
        if (config.profile.dashboard != null) {
            _dashboard.postValue(config.profile.dashboard)
        }
        CoroutineScope(Dispatchers.IO).launch {
            val dashboard = try {
                _service!!.getDashboard()
            } catch (e: Exception) {
                Timber.e("Dashboard load error, details: $e")
                Sentry.capture(e)
                config.profile.dashboard ?: Gson().fromJson(
                        context.assets.open("dashboard.json").bufferedReader().use { it.readText() },
                        Dashboard::class.java
                )
            }

            // Stored before the checks below, which read config.profile.dashboard and not the
            // local value.
            config.profile.store(dashboard)
            if (config.profile.dashboard == null) {
                _dashboard.postValue(dashboard)
            } else if (config.profile.dashboard!!.venues == null) {
                _dashboard.postValue(dashboard)
            } else {
                for (venue in config.profile.dashboard!!.venues!!) {
                    if (venue.playlist == null) {
                        try {
                            val demoTimeline = _service!!.getDemoContent(venue.id)
                            venue.playlist = demoTimeline.playlist
                        } catch (e: Exception) {
                            Timber.e("dashboard load error, details: $e")
                            Sentry.capture(e)
                        }
                    }


                }
                _dashboard.postValue(dashboard)
            }
        }
    }

    /**
     * Runs on the main thread, because it uses setValue and starts the next cache(). duration is
     * multiplied by 1000 for the metric, so 12.5 becomes 12500 ms. A pending switch replaces the
     * rotation with this media alone and resets the cursor to -1; otherwise the media is appended.
     */
    fun addToRotation(media: Media) {

        CoroutineScope(Dispatchers.Main).launch {
            _mediaToCache.remove(media)
            metricsRouter.trackMediaIsDownloaded(media.id, (media.duration * 1000.0).toLong())

            if (config.profile.mediaIsCacheable(media)) {
                media.localPath = _config.profile.mediaPath(media)
            }

            if (_contentSwitchIsScheduled) {
                _contentIsSwitched.postValue(true)
                _mediaToPlay = ArrayList()
                _mediaToPlay.add(media)
                _mediaIndex = -1
                _contentSwitchIsScheduled = false
                _mediaIsDownloaded.postValue(media)
                if (!isRegistered()) metricsRouter.trackShowVideo()
            } else {
                Log.d(TAG, "addToRotation: to play $media")
                _mediaToPlay.add(media)
                _mediaIsDownloaded.postValue(media)
            }

            val state = _appState.value ?:  AppState.INIT
            // Relies on AppState order: states from DEMO_CONTENT_PLAYER to PROD_CONTENT_PLAYER
            // inclusive are left as they are.
            if (state !in AppState.DEMO_CONTENT_PLAYER..AppState.PROD_CONTENT_PLAYER) {
                if (isRegistered()) {
                    _appState.value = AppState.PROD_CONTENT_PLAYER
                } else {
                    _appState.value = AppState.DEMO_CONTENT_PLAYER
                }
            }

            // The queue is downloaded one item at a time. Once it is empty, CacheCleanupTask runs
            // 10 s later, replacing any pending one.
            if (_mediaToCache.isNotEmpty()) {
                cache(_mediaToCache[0])
            } else {
                _cacheCleanupTimer?.cancel()
                val timer = Timer()
                val task = CacheCleanupTask(this@RepositoryImpl)
                timer.schedule(task, 10_000)
                _cacheCleanupTimer = task
            }
        }
    }


    /**
     * volume is a percentage of the music stream maximum, rounded down: with a maximum of 15,
     * volume 50 gives 7 and volume 1 gives 0.
     */
    private fun setupAudio(volume: Int) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val corrected = maxVolume * volume / 100
        setMusicVolume(corrected, audioManager)
    }


    private fun setMusicVolume(corrected: Int, audioManager: AudioManager) {
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, corrected, AudioManager.FLAG_PLAY_SOUND)
        } catch (e: Exception) {
            // If setting the computed level throws, level 1 is set instead.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_PLAY_SOUND)
        }
    }

    /**
     * Starts the given activity, or the package launch intent, in a new task. It finishes the
     * context when that is an Activity and then ends the process with exit(0). Exceptions reach
     * fail only when they carry a message.
     */
    fun forceRestartApp(startActivity: KClass<Activity>? = null, fail: ((String) -> Unit)? = null) {
        try {
            val startIntent = startActivity?.let { Intent(context, startActivity.java) } ?: getRestartIntent(context, fail)

            startIntent?.let {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(it)
                if (context is Activity) {
                    context.finish()
                }
                Runtime.getRuntime().exit(0)
            } ?: fail?.invoke("start intent is null!!!")
        } catch (ex: Exception) {
            val mes = ex.message
            if (fail != null && mes != null) {
                fail(mes)
            }

        }

    }


    /**
     * CLEAR_TASK with NEW_TASK makes the restart begin a fresh task. It returns null, after
     * reporting through fail, when the package has no launch intent.
     */
    private fun getRestartIntent(context: Context, fail: ((String) -> Unit)? = null): Intent? {
        val packageName = context.packageName
        val activity = context.packageManager.getLaunchIntentForPackage(packageName)
        if (activity != null) {
            return activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        fail?.invoke("Unable to determine default activity for $packageName. " + "Does an activity specify the DEFAULT category in its intent filter?")
        return null
    }

    private fun downloadHandler(): FetchListener {
        return object : FetchListener {

            override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
                Timber.d("download is quaede: $download $waitingOnNetwork")
            }

            override fun onDeleted(download: Download) {
                Timber.d("download is deleted")
            }

            override fun onAdded(download: Download) {
                Timber.d("Downloading added: $download")
            }

            override fun onRemoved(download: Download) {
                Timber.d("dowload is removed")
            }

            override fun onPaused(download: Download) {
                Timber.d("Downloading paused: $download")
            }

            override fun onResumed(download: Download) {}
            override fun onCancelled(download: Download) {
                Timber.d("download is canceled: $download")
                _progress.postValue(null)
                // A cancelled download marks a content switch, so the next finished demo download
                // replaces the rotation; cancelAll triggers this for each download it cancels.
                _contentSwitchIsScheduled = true
            }

            override fun onCompleted(download: Download) {

                Timber.d("download completed, ${download.file}")
                logInfo("download completed, ${download.file}")
                // The tag holds the media id as text. A download that is not in _mediaToCache
                // finds no media and skips addToRotation, but it still counts toward task
                // completion.
                val mediaId = download.tag
                val m = _mediaToCache.firstOrNull { it.id == mediaId?.toLong() }
                _progress.postValue(null)
                m?.let { addToRotation(it) }
                // With a count of 4, completions read 4, 3, then 2. On the reading of 2,
                // completeCurrentTask is called.
                if (downloadsNumber > 2) {
                    downloadsNumber--
                } else if (downloadsNumber == 2) {
                    completeCurrentTask()
                }
                // _demoMedia keeps the media, as cache() does for cached media, so a player that
                // starts after the download still gets it. setValue needs the main thread, which is
                // where Fetch delivers listener callbacks by default.
                if (m != null && (_appState.value == AppState.DEMO_CONTENT_PLAYER)) {
                    _demoMedia.value = m
                }
            }

            /**
             * Every failed download reports the current task as failed, so several failures send
             * several reports.
             */
            override fun onError(
                    download: Download,
                    error: com.tonyodev.fetch2.Error,
                    throwable: Throwable?
            ) {
                Timber.e("Downloading error: $download, $throwable")
                _progress.postValue(null)
                compileTaskCrash("Downloading error: $download, $throwable", currentTaskId)
            }

            override fun onProgress(
                    download: Download,
                    etaInMilliSeconds: Long,
                    downloadedBytesPerSecond: Long
            ) {
                Timber.d(
                        "download progress: ${download.progress} perSec: $downloadedBytesPerSecond"
                )
                // At 100 the value is followed at once by null. postValue keeps only the latest
                // pending value, so observers may see only null.
                _progress.postValue(download.progress)
                if (download.progress >= 100) {
                    _progress.postValue(null)
                }
            }

            override fun onWaitingNetwork(download: Download) {
                Timber.d("download wait: onWaitingNetwork")
            }

            override fun onDownloadBlockUpdated(
                    download: Download,
                    downloadBlock: DownloadBlock,
                    totalBlocks: Int
            ) {}

            override fun onStarted(
                    download: Download,
                    downloadBlocks: List<DownloadBlock>,
                    totalBlocks: Int
            ) {
                Timber.d("download started $download")
            }
        }
    }


    /**
     * Drops lines that are exactly one of the four level names. A missing asset throws from
     * assets.open.
     */
    private fun readFile(assets: AssetManager, fileName: String): List<String> {
        val reader = BufferedReader(InputStreamReader(assets.open(fileName), Charsets.UTF_8))
        val lines = mutableListOf<String>()
        reader.forEachLine {
            if (it != "ERROR" && it != "DEBUG" && it != "INFO" && it != "WARNING") {
                lines.add(it)
            }
        }
        reader.close()
        return lines
    }

    private fun initErrorsMap(): Map<String, String> {
        val lines =  readFile(context.assets, "log_codes_work.txt")
        Log.d("signage_live", "initErrorsMap: ")
        return getLogsCodes(lines)
    }

    /**
     * Each "A || B" line maps trimmed B to trimmed A, and parts after the second are ignored.
     * Lines without "||" are skipped, and a repeated B keeps the last A. For example, "E1 || Disk
     * full" gives "Disk full" -> "E1".
     */
    private fun getLogsCodes(lines: List<String>): Map<String, String> {
        val s = mutableMapOf<String, String>()
        lines.forEach{
            val results = it.split("||")
            if (results.size > 1) {
                s[results[1].trim()] = results[0].trim()
            }
        }
        return s
    }

    override fun setStateTodashboard() {
        _appState.value = AppState.VENUE_DASHBOARD
    }

    override fun cancelAllDownloads() {
        _downloader.cancelAll()
    }

    /**
     * Does nothing without a stored timeline. A failed request is only logged.
     */
    override fun sendStateToserv() {
        CoroutineScope(Dispatchers.Default).launch {
            if (config.profile.timeline != null) {
                val t = config.profile.timeline
                val instanceState =
                    InstanceState(
                        mediaType = t!!.mediaType!!,
                        mediaId = t.mediaId!!
                    )
                try {
                    _service!!.sendState(instanceState, authParam())
                } catch (e: Exception) {
                    Timber.d("Send state to serv error: $e")
                }
            }
        }
    }

    /**
     * True when the store's version number is greater than the fixed code compared here; a missing
     * version gives false. Request errors and a non-numeric version throw to the caller.
     */
    override suspend fun isUpdateDialogShow(): Boolean {
        val token = authParam()
        Log.d(TAG, "isUpdateDialogShow: start")
        val result = _service!!.getGPlastVersionNum(token)
        return if (result.version != null) {
            val newCode: Int = 2135
            val playMarket = result.version!!.toInt()
            newCode < playMarket
        } else {
            false
        }

    }

    companion object {
        /**
         * TYPE_EXTRA and TYPE_CONTENT go into the Extras of every download request, and
         * CONTENT_CHECKSUM_MD5 is the header name that carries the media digest.
         */
        const val TYPE_CONTENT = "content"
        const val TYPE_EXTRA = "type"
        private const val CONTENT_CHECKSUM_MD5 = "content-md5"
        const val MAX_ATTEMPTS_FOR_FAIL_DOWNLOAD = 50
        const val TAG = "live_signage->repo"

        object AppsFlyerMetrics {
            const val SHOW_VIDEO = "Show Video"
            const val SIGNUP_COMPLETED = "Signup Completed"
            const val FIRST_DEMO_APP_LAUNCH = "First app launch"
            const val SECOND_DEMO_APP_LAUNCH = "Second app launch - demo"
            const val SECOND_PROJECT_APP_LAUNCH = "Second app launch - project"
            const val CHOOSE_VIDEO = "Chose Video"
            const val CMS_REDIRECT = "Cms transition"
        }
    }
}
