/*
 * Keeps one device profile's state as JSON files under a profile folder and derives log and media
 * cache paths. Construction plants a file-logging Timber tree. Reading registration or
 * authorization throws until load or a matching store sets them. Each public store overload
 * compares the value with the in-memory copy, does nothing when they are equal, and otherwise
 * updates the field and rewrites its file under the instance lock. The stats setters change
 * AppStats and, when it reports a change, write stats.json from an IO coroutine, keeping the
 * written JSON and the time of the write. The media helpers map a Media to a cache file, check its
 * MD5 and prune old files that no longer appear in the media list.
 */
package com.selrivia.common.repository.config

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.selrivia.android_tv.LOG_TYPE
import com.selrivia.common.repository.models.AppStats
import com.selrivia.common.repository.models.AuthResponse
import com.selrivia.common.repository.models.Dashboard
import com.selrivia.common.repository.models.Media
import com.selrivia.common.repository.models.RegResponse
import com.selrivia.common.repository.models.SettingsArguments
import com.selrivia.common.repository.models.Timeline
import java.io.File
import java.nio.charset.Charset
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * name appears only in a log line, and codeMap is passed only to FileLoggingTree.
 */
class ProfileConfigImpl(
    val name: String,
    private val profilePath: String,
    private val cachePath: String,
    private val codeMap: Map<String, String>,
) : ProfileConfig, StatsManager {
    private val _uuidPath: String
    private val _logsPath: String
    private val _mediaPath: String
    /**
     * Stays empty until load picks or reads the instance id.
     */
    private var _instanceID: String = ""

    /**
     * Set by load or store(reg). Until then the registration getter throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _registration : RegResponse
    private lateinit var _authorization : AuthResponse
    private var _settings : SettingsArguments? = null
    /**
     * Starts as null and is updated with postValue, so observers get values on the main thread
     * even when the update runs in a background coroutine.
     */
    override val settingsLive = MutableLiveData<SettingsArguments>(null)
    private var _timeline : Timeline? = null
    private var _dashboard : Dashboard? = null
    /**
     * Defaults to a fresh AppStats, which load keeps when stats.json cannot be read.
     */
    private var _stats : AppStats = AppStats()

    override val logsPath: String
        get() = _logsPath

    override val mediaPath: String
        get() = _mediaPath

    override val instanceID: String
        get() = _instanceID

    override val registration: RegResponse
        get() = _registration

    override val authorization: AuthResponse
        get() = _authorization

    override val settings: SettingsArguments?
        get() = _settings

    override val timeline: Timeline?
        get() = _timeline

    override val dashboard: Dashboard?
        get() = _dashboard

    override val stats: AppStats
        get() = _stats


    /**
     * Milliseconds since the epoch of the last stats.json write, or 0 before any write.
     */
    private var _statsChanged : Long = 0
    override val statsChanged : Long
        get() = _statsChanged

    /**
     * The exact JSON last written to stats.json, or empty before the first write.
     */
    private var _statsState : String = ""
    override val statsState : String
        get() = _statsState




    /**
     * Only builds paths here; load creates the folders. For example, cachePath "/c" gives
     * "/c/logs" and "/c/media".
     */
    init {
        //create uuid path
        _uuidPath = "${profilePath}/.uuid"
        _logsPath = "${cachePath}/logs"
        _mediaPath = "${cachePath}/media"
        initTimber(_logsPath)
    }

    /**
     * Timber.plant adds a tree on every call, so each new instance adds one more FileLoggingTree.
     */
    fun initTimber(path: String) {
        Timber.plant(FileLoggingTree( path, codeMap))
    }

    /**
     * Start and terminate always write stats, without checking for a change as the setters below
     * do.
     */
    override fun appStarted() {
        _stats.appStarted()
        dumpStats()
    }

    override fun appTerminate() {
        _stats.appTerminate()
        dumpStats()
    }

    /**
     * This and the four setters after it share one pattern: they write stats.json only when
     * AppStats reports that the flag changed, and return that result.
     */
    override fun setDemoVideoIsChosen() : Boolean {
        if(_stats.setDemoVideoIsChosen()){
            dumpStats()
            return true
        }else{
            return false
        }
    }

    override fun setDemoVideoIsShown() : Boolean{
        if(_stats.setDemoVideoIsShown()){
            dumpStats()
            return true
        }else{
            return false
        }

    }

    override fun setCmsRedirectIsDone(): Boolean {
        if(_stats.setCmsRedirectIsDone()){
            dumpStats()
            return true
        }else{
            return false
        }
    }

    override fun setSignupIsCompleted(): Boolean {
        if(_stats.setSignupIsCompleted()){
            dumpStats()
            return true
        }else{
            return false
        }
    }

    override fun setIntroIsShown(): Boolean {
        if(_stats.setIntroIsShown()){
            dumpStats()
            return true
        }else{
            return false
        }
    }

    /**
     * The folders must exist before the uuid file is written into profilePath below.
     */
    override suspend fun load(v1uuid : String) {
        //create folder if not exist
        var appFolder = File(profilePath)
        if (!appFolder.exists()) {
            appFolder.mkdirs()
        }
        //create profile/logs folder
        var logsFolder = File(_logsPath)
        if (!logsFolder.exists()) {
            var res = logsFolder.mkdirs()
            if(!res){
                Log.d(TAG, "creating log dir: $res")
            }
        }
        //create profile/media folder
        var mediaFolder = File(_mediaPath)
        if (!mediaFolder.exists()) {
            var res = mediaFolder.mkdirs()
            if(!res){
                Log.d(TAG, "creating media dir: $res")
            }
        }
        //load uuid
        val uuidFile = File(_uuidPath)
        // Three cases: an empty v1uuid with an existing .uuid file reads the stored id; a
        // non-empty v1uuid is used and overwrites the file; both empty with no file derives a new
        // id and saves it.
        if(v1uuid.isEmpty() && uuidFile.exists()){
            _instanceID = uuidFile.readText()
        }else{
            _instanceID = if(v1uuid.isNotEmpty()) v1uuid else getUniqeUUID()
            uuidFile.writeText(instanceID)
        }

        //load reg.json
        _registration = ConfigUtils.readProfileConfigFile<RegResponse>( "$profilePath/reg.json", DEFAULT_REG_CONFIG)

        //load auth.json
        _authorization = ConfigUtils.readProfileConfigFile<AuthResponse>( "$profilePath/auth.json", DEFAULT_AUTH_CONFIG)

        // Migration clears the secret and the token in memory only, not on disk. It then returns
        // before settings, timeline, dashboard and stats load, so those stay null and AppStats
        // stays at its default.
        if(v1uuid.isNotEmpty()){
            //migration from v1 to v2
            _registration.secretKey = ""
            _authorization.accessToken = ""
            Log.d(TAG, "migration mode from v1 to v2 - profile is partially loaded, reregistration")
            return
        }

        _settings = ConfigUtils.readProfileConfigFile<SettingsArguments>( "$profilePath/settings.json")
        // Posted even when the read gives null, so observers always get an initial value after
        // load.
        settingsLive.postValue( _settings )

        //load timeline.json
        _timeline = ConfigUtils.readProfileConfigFile<Timeline>( "$profilePath/timeline.json")

        //load dashboard.json
        _dashboard = ConfigUtils.readProfileConfigFile<Dashboard>( "$profilePath/dashboard.json")

        //load stats.json
        val statsExist = File("$profilePath/stats.json").exists()
        // When the read gives null, the current default AppStats is kept.
        _stats = ConfigUtils.readProfileConfigFile<AppStats>( "$profilePath/stats.json") ?: _stats
        if(statsExist){
            _stats.setIntroIsShown()
        }
        Timber.d( "stats: ${_stats} is loaded")



        Timber.d( "profile: ${name} is loaded")
    }

    private fun getRandomUUID(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * nameUUIDFromBytes makes a name-based (version 3, MD5) UUID, so the same Firebase instance id
     * always gives the same UUID.
     */
    private fun getUniqeUUID(): String {
        val firebaseId: String = FirebaseInstanceId.getInstance().id
        val uuid = UUID.nameUUIDFromBytes(firebaseId.toByteArray(Charset.defaultCharset()))
        Timber.d("uuid created from: $firebaseId uiid: $uuid")
        return uuid.toString()
    }


    /**
     * Paths are compared by exact string equality between localPath and absolutePath. walk also
     * goes into subfolders. Deletion happens only after the walk has finished.
     */
    override fun cleanUpUnused(actualMedia : ArrayList<Media>) {
        var actualMediaPath = actualMedia.map { it.localPath}
        var filesToRemove = ArrayList<String>()
        var mediaFolder = File(_mediaPath)
        mediaFolder.walk().forEach {
            if(it.isFile && !actualMediaPath.contains(it.absolutePath) && isFileOlderThanPeriod(it)) {
                filesToRemove.add(it.absolutePath)
            }
        }
        filesToRemove.forEach {
            File(it).delete()
        }
    }
    /**
     * The comparison is strict, so a file modified exactly saveTime ago is kept.
     */
    private fun isFileOlderThanPeriod(file: File): Boolean {
        val lastModified = file.lastModified()
        val calendar = Calendar.getInstance()
        val now = calendar.getTimeInMillis()
        val diff: Long = now - lastModified
        val saveTime = daysToMillis(MEDIA_FILES_SAVE_TIME)
        return diff > saveTime
    }

    /**
     * The uuid file and every JSON file sit inside profilePath, which is deleted as a whole.
     * In-memory fields are not cleared, so the getters still return the old values after a reset.
     */
    override suspend fun reset() {
        synchronized(this) {
            //remove  uuid
            val uuidFile = File(_uuidPath)
            if(uuidFile.exists()){
                uuidFile.delete()
            }
            //remove all files and folders in profile folder
            val profileFolder = File(profilePath)
            if(profileFolder.exists()){
                profileFolder.deleteRecursively()
            }

            val regFile = File("$profilePath/reg.json")
            if(regFile.exists()){
                regFile.delete()
            }
            //auth file
            val authFile = File("$profilePath/auth.json")
            if(authFile.exists()){
                authFile.delete()
            }
            //settings file
            val settingsFile = File("$profilePath/settings.json")
            if(settingsFile.exists()){
                settingsFile.delete()
            }
            //timelineFile
            val timelineFile = File("$profilePath/timeline.json")
            if(timelineFile.exists()){
                timelineFile.delete()
            }
            //dashboardFile
            val dashboardFile = File("$profilePath/dashboard.json")
            if(dashboardFile.exists()){
                dashboardFile.delete()
            }
            val statsFile = File("$profilePath/stats.json")
            if(statsFile.exists()){
                statsFile.delete()
            }
        }
    }


    /**
     * The lock is a JVM monitor, not a coroutine mutex, so concurrent stores and stats writes on
     * this instance run one at a time. Equality uses RegResponse.equals.
     */
    override suspend fun store(reg: RegResponse)  {
        //write regFile to disk
        synchronized(this) {
            if (_registration == reg) return
            _registration = reg
            val regFile = File("$profilePath/reg.json")
            regFile.writeText(Gson().toJson(reg))
        }
    }

    override suspend fun store(auth: AuthResponse)  {
        synchronized(this) {
            if (_authorization == auth) return
            _authorization = auth
            val authFile = File("$profilePath/auth.json")
            authFile.writeText(Gson().toJson(auth))
        }
    }

    /**
     * Observers are notified before the file is written, so a failing write still leaves the new
     * value in memory and in settingsLive.
     */
    override suspend fun store(settings: SettingsArguments) {
        synchronized(this) {
            if(_settings == settings) return
            _settings = settings
            settingsLive.postValue( _settings )
            val settingsFile = File("$profilePath/settings.json")
            settingsFile.writeText(Gson().toJson(settings))
        }
    }

    override suspend fun store(timeline: Timeline)  {
        synchronized(this) {
            if (_timeline == timeline ) return
            _timeline = timeline
            val timelineFile = File("$profilePath/timeline.json")
            timelineFile.writeText(Gson().toJson(timeline))
        }
    }

    override suspend fun store(dashboard: Dashboard)  {
        synchronized(this) {
            if (_dashboard == dashboard) return
            _dashboard = dashboard
            val dashboardFile = File("$profilePath/dashboard.json")
            dashboardFile.writeText(Gson().toJson(dashboard))
        }
    }

    /**
     * Each call launches a coroutine in a new scope and returns at once. The coroutine serializes
     * _stats as it is when it runs, not as it was at the call.
     */
    private fun dumpStats() {
        CoroutineScope(Dispatchers.IO).launch {
            store( _stats )
        }
    }
    /**
     * A separate private overload, so the suspend store methods above never handle AppStats.
     */
    private fun store(stats: AppStats)  {
        synchronized(this) {
            // statsState is set before the write and statsChanged after it. A failed write leaves
            // statsChanged at its old value.
            _statsState = Gson().toJson(stats)
            val statsFile = File("$profilePath/stats.json")
            statsFile.writeText(_statsState)
            _statsChanged = System.currentTimeMillis()
        }
    }

    /**
     * originalId takes precedence over id. For example, a null originalId, id 42 and fileName
     * "a/b.mp4" give "42-a_b.mp4", because slashes would otherwise create subfolders.
     */
    override fun mediaPath(media: Media): String {
        val fileName = "${media.originalId ?: media.id}-${media.fileName}"
            .replace('/', '_')
            .replace('\\', '_')
        return "${_mediaPath}/$fileName"
    }

    /**
     * A missing file returns false without hashing. A file whose MD5 differs from digest also
     * counts as not cached.
     */
    override fun mediaIsCached(media: Media): Boolean {
        Log.d(TAG, "mediaIsCached: $media")
        val path = mediaPath(media)
        var result = false
        if (File(path).exists()) {
            val md5 = calculateMD5(File(path))
            if (md5 == media.digest) {
                result = true
            } else {
                Log.d(TAG, "mediaIsCached: md5 error $media")
            }
        }
        Log.d(TAG, "mediaIsCached: $result")
        return result
    }

    /**
     * Media is cacheable unless its contentType ends in "iptv", so "video/iptv" is not cacheable.
     */
    override fun mediaIsCacheable(media: Media): Boolean {
        return !media.contentType.endsWith("iptv")
    }


    override fun mediaIsShown(mediaId: Long) {
    }

    override fun mediaIsDownloaded(mediaId: Long, durationMs: Long) {
    }

    override fun contentIsStarted(contentId: Long, contentType : String) {
    }

    companion object {
        const val TAG = "live_signage->profile"
        val logType = LOG_TYPE.FILE
    }
}
