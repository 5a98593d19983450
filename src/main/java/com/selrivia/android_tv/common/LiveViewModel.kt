/*
 * Sequences the playback of scheduled media for the TV player and passes the repository's state on
 * to the UI as LiveData. Media arrive one at a time through groupNewMedia and are split into
 * groups of consecutive items of one type, and the first one starts playing at once. When the
 * player reports a start, a timer measures the media's duration and then asks the repository for
 * the next media. When it reports a stop, selectNextMedia moves to the next item of the group or
 * wraps to the first item of the next group, raising the play flag for that item's type. Stopping,
 * content switches, demo playback and errors reset this state, and onCleared cancels the Timer
 * thread and both coroutine scopes.
 */
package com.selrivia.android_tv.common

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.selrivia.common.AppState
import com.selrivia.common.repository.Repository
import com.selrivia.common.repository.models.Media
import com.selrivia.common.repository.models.MediaContentType.MEDIA_CONTENT_IMAGE
import com.selrivia.common.repository.models.MediaContentType.MEDIA_CONTENT_VIDEO
import com.selrivia.common.repository.models.MediaContentType.MEDIA_CONTENT_YOUTUBE
import com.selrivia.common.repository.models.Venue
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The group list, the group index and the preload value are shared by the grouping, selection and
 * reset methods, so a change made by any one of them shapes what the others pick next.
 */
@Suppress("MemberVisibilityCanBePrivate")
class LiveViewModel(val repository: Repository): ViewModel()
{

    // values for internal control.
    // Handle play media among of some next (time intervals, groups of image and etc)

    private var _contentWasStopped = false
    private var _currentMedia:  Media? = null               // the media in player now
    /**
     * Checked against the group count before use, because stopContent and playDemoMedia clear the
     * groups without resetting it.
     */
    private var _mediaGroupIndex = 0                        // index of the current scheduled media group
    /**
     * Each inner list is a run of consecutive media of one type in arrival order, e.g. image,
     * image, video, image gives [[image, image], [video], [image]].
     */
    private val _mediaGroups = mutableListOf<MutableList<Media>>()  // list of media lists
    private var _expoInterval: TimerTask? = null            // execution of media duration
    /**
     * Pending restart after a media error; it is cancelled before a new one is scheduled and on a
     * content switch.
     */
    private var _errorContentReload: TimerTask? = null
    /**
     * Tasks run on the Timer's own background thread, not the main thread, so handleMediaError
     * hops back through uiScope.
     */
    private val _timer = Timer()                            // one thread for both timers above
    private var _demoMediaScheduled: Media? = null          // demo media playing

    // properties for UI control
    val nextMediaToPlay = repository.nextMediaToPlay
    val chanelPause = MutableLiveData(false)
    val showIntro = repository.showIntro
    private val _mixedMediaMode = MutableLiveData(false)
    /**
     * Set by selectNextMedia, set for YouTube items by preloadAndPlay, and cleared by stopContent.
     */
    var _mediaToPlay: Media? = null

    /**
     * Both jobs are cancelled in onCleared, which ends any coroutine launched in either scope.
     */
    private var uiJob = Job()
    private val uiScope = CoroutineScope(uiJob + Dispatchers.Main)
    private var ioJob = Job()
    private val ioScope = CoroutineScope(ioJob + Dispatchers.IO)

    val content             get() = repository.content              // content schedule provided by repository
    val appState            get() = repository.appState             // application state took from repository
    val contentIsSwitched   get() = repository.contentIsSwitched
    val mediaIsDownloaded   get() = repository.mediaIsDownloaded
    val pairingCode         get() = repository.pairingCode
    val cmsRedirectURL      get() = repository.cmsRedirectURL
    val dashboard           get() = repository.dashboard     // exhibition dashboard collected by repository
    val disconnected        get() = repository.disconnected  // disconnect sensor updated by repository
    var introIsShown: Boolean
        get()           = repository.introIsShown
        set(isShown)    { repository.introIsShown = isShown }

    val mediaToPlay             get() = _mediaToPlay
    val showProgress            get() = repository.showProgress
    val clearExoplayerList      get() = repository.clearExoplayerList
    val demoMedia               get() = repository._demoMedia

    val settingsLive get() = repository.settingsLive

    /**
     * Matches a venue id against the media's tag; null when there is no dashboard, no venue list
     * or no match.
     */
    private fun findVenue(media: Media): Venue?
    {
        return dashboard.value?.venues?.find { it.id == media.tag }
    }

    /**
     * Falls back in order: the media's own title, its venue's title, the dashboard title, then an
     * empty string.
     */
    fun getMediaTitle(media: Media?): String
    {
        media ?: return ""
        if (!media.title.isNullOrEmpty()) return media.title ?: ""

        val venue = findVenue(media)
        if (venue != null && venue.title.isNotEmpty()) return venue.title

        return dashboard.value?.title ?: ""
    }

    fun getMediaBadge(media: Media?): String
    {
        media ?: return ""
        return if (!media.badge.isNullOrEmpty()) media.badge ?: "" else ""
    }

    /**
     * Same fallback as getMediaTitle, but starting from the description, so a venue or dashboard
     * title stands in for a missing description.
     */
    fun getMediaDescription(media: Media?): String
    {
        media ?: return ""
        if (!media.description.isNullOrEmpty()) return media.description ?: ""
        val venue = findVenue(media)
        if (venue != null && venue.title.isNotEmpty()) return venue.title
        return dashboard.value?.title ?: ""
    }

    /**
     * Appends to the last group while the type matches that group's last item, and otherwise opens
     * a new group and turns on mixed mode.
     */
    fun groupNewMedia(media: Media)
    {
        repository.downloadMediaIsHandled()

        if (_mediaGroups.isEmpty())
        {
            _mediaGroups.add(mutableListOf(media))
            _mediaGroupIndex = 0
            _mixedMediaMode.value = false
            // Only the first media of an empty sequence starts playback directly; later ones wait
            // until the sequence reaches them.
            preloadAndPlay(media)
        }
        else
        {
            val group = _mediaGroups.last()
            if (group.last().type == media.type)
            {
                group.add(media)
                // Videos are pushed to preloadMedia as they arrive so the player can prepare them
                // ahead; images are not.
                if (media.type == MEDIA_CONTENT_VIDEO) _preloadMedia.value = media
            }
            else
            {
                _mixedMediaMode.value = true
                if (media.type == MEDIA_CONTENT_VIDEO) _preloadMedia.value = media
                _mediaGroups.add(mutableListOf(media))
            }
        }

    }

    fun mediaHasIPTV(): Boolean = content.value?.hasIPTV() ?: false


    fun isOnlyMediaToPlay() = repository.contentMediaCount == 1


    fun mediaPreloaded() { _preloadMedia.value = null }

    fun dashboardIsShown() { repository.dashboardIsShown() }

    /**
     * Marks the content as stopped, so the next restartContent reruns the saved content even
     * outside the production player state.
     */
    fun stopContent()
    {
        // clean content data
        _showRegistrationCode.value = false

        _expoInterval?.cancel()     // execution of media duration
        _preloadMedia.value = null
        _playImage.value = false
        _playVideo.value = false
        _mediaToPlay    = null
        // Leaves no groups, so hasMediaToPlay is false and mediaStopped ignores stops until new
        // media are grouped.
        _mediaGroups.clear()

        _contentWasStopped = true
    }

    fun restartContent()
    {
        Timber.d("restart content starting")
        logInfoToServ("restart content starting")
        // Saved content is rerun only after stopContent or in the production player state; the
        // stopped flag is cleared either way.
        if (_contentWasStopped || appState.value == AppState.PROD_CONTENT_PLAYER)
            repository.runSavedContent()
        _contentWasStopped = false
    }

    // Preparing of sequencer

    private val _preloadMedia = MutableLiveData<Media?>(null)
    /**
     * Publishes the media for preloading and raises the play flag for its type; only YouTube items
     * also become mediaToPlay here, and other types raise no flag.
     */
    private fun preloadAndPlay(media: Media) // simple preload
    {
        _preloadMedia.value = media

        when (media.type)
        {
            MEDIA_CONTENT_IMAGE     -> _playImage.value = true
            MEDIA_CONTENT_VIDEO     -> _playVideo.value = true
            MEDIA_CONTENT_YOUTUBE -> {
                _mediaToPlay = media
                _playYoutube.value = true
            }
            else -> Unit
        }
    }
    /**
     * Both need at least one group, since last() throws NoSuchElementException on an empty list.
     */
    fun lastMediaIsPlaying() = _mediaGroups.last().last() == _preloadMedia.value
    fun checkLastMediaIsPlaying(media: Media) = _mediaGroups.last().last() == media
    val preloadMedia: LiveData<Media?> get() = _preloadMedia

    val playVideo: LiveData<Boolean>   get() = _playVideo
    val _playVideo  = MutableLiveData(false)
    val playYoutube: LiveData<Boolean>   get() = _playYoutube
    val _playYoutube  = MutableLiveData(false)
    val playImage: LiveData<Boolean>   get() = _playImage
    private val _playImage  = MutableLiveData(false)
    val resetVideo: LiveData<Boolean>  get() = _resetVideo
    private val _resetVideo = MutableLiveData(false)
    val showRegistrationCode: LiveData<Boolean> get() = _showRegistrationCode
    private val _showRegistrationCode = MutableLiveData(false)


    /**
     * Lowers the reset flag once the UI has reset the video, so a later reset is seen as a fresh
     * change.
     */
    fun videoWasReset()
    {
        Timber.d("video was reset")
        _resetVideo.value = false
    }

    /**
     * -1 when content holds no value.
     */
    fun indexOf(media: Media) = content.value?.indexOf(media) ?: -1

    /**
     * Clears the groups so the first media the repository then delivers to groupNewMedia starts at
     * once, and resetVideo asks the UI to drop the current video.
     */
    fun playDemoMedia(media: Media)
    {
        _contentWasStopped = false
        _demoMediaScheduled = null

        _preloadMedia.value = null
        _resetVideo.value = true
        _mediaGroups.clear()

        repository.getDemoMedia(media)
        repository.playContent()
    }

    /**
     * Returns the sequencer to its empty start state: pending reload and duration timer cancelled,
     * player list cleared, groups emptied, index 0 and mixed mode off, before the repository is
     * told.
     */
    fun contentSwitchIsApplied()
    {
        _errorContentReload?.cancel()
        clearExoplayerList.value = true
        _preloadMedia.value = null
        _mediaGroups.clear()
        _expoInterval?.cancel()
        _expoInterval = null
        _resetVideo.value = true
        _mixedMediaMode.value = false
        _mediaGroupIndex = 0
        repository.contentSwitchApplied()
        _currentMedia = null
    }

    val dashboardMedia: LiveData<Media?> get() = _dashboardMedia
    private val _dashboardMedia = MutableLiveData<Media?>(null)
    /**
     * Keeps the chosen item for the dashboard and selects its venue in the repository by the
     * media's tag.
     */
    fun selectMedia(media: Media)
    {
        _dashboardMedia.value = media
        repository.selectVenue(media.tag)
    }

    fun playerIsTerminated()
    {
        _currentMedia = null
    }



    fun demoPlayerIsTerminated()
    {
        repository.setStateTodashboard()
    }

    var lastVenueItemFocused: Media? = null

    /**
     * postValue lets this run from any thread; the registration code is shown only in the demo
     * player state.
     */
    fun mediaStarted(media: Media)
    {
        Timber.d("media has started, index: ${indexOf(media)}")
        // media duration measure from start
        if (appState.value == AppState.DEMO_CONTENT_PLAYER) _showRegistrationCode.postValue(true)
        else _showRegistrationCode.postValue(false)

        _expoInterval?.cancel()
        // The timer fires 0.2 s before the duration ends, e.g. a 10 s item gives (10 - 0.2) * 1000
        // = 9800 ms; at 0.2 s or less the delay is not positive, no timer is set, and the item
        // advances only on a stop or error.
        val ms = (media.duration - 0.2)*1000
        _expoInterval = if (ms.toLong() > 0) _timer.schedule(ms.toLong())
        {
            Log.d(TAG, "mediaStarted: timer finish")
            // Runs on the timer thread and asks the repository for the next media.
            mediaStoppedNext()
        } else null

        repository.metricsRouter.trackFirebaseUserMediaIsShown(media)
    }

    /**
     * Returns the position of the group holding the media, or 0 when no group holds it.
     */
    private fun groupIndexByMedia(media: Media): Int
    {
        var index = 0

        _mediaGroups.forEach {
            if (it.indexOf(media) >= 0) index = _mediaGroups.indexOf(it)
        }
        return index
    }
    /**
     * Returns true only when the media is the last of its group and the next group, wrapping to
     * the first, starts with a video; each item of that group is then set on preloadMedia in turn.
     * E.g. with [image, image] and [video, video] and the second image playing, the video is reset
     * and both videos pass through.
     */
    private fun preloadNextGroupVideos(media: Media):Boolean
    {
        if (_mediaGroupIndex >= _mediaGroups.size) return false
        var index = _mediaGroups[_mediaGroupIndex].indexOf(media)

        // The stored group index may not match this media, so every group is searched.
        if (index < 0)
        {
            _mediaGroupIndex = groupIndexByMedia(media)
            index = _mediaGroups[_mediaGroupIndex].indexOf(media)
            if (index < 0) return false
        }

        if (index < _mediaGroups[_mediaGroupIndex].size - 1) return false    // last group’s media index
        val nextGroup = _mediaGroups[(_mediaGroupIndex + 1) % _mediaGroups.size]

        if (nextGroup[0].type == MEDIA_CONTENT_VIDEO)
        {
            if (media.type == MEDIA_CONTENT_IMAGE)
            {
                _resetVideo.value = true
            }
            nextGroup.forEach { _preloadMedia.value = it }
            return true
        }
        return false
    }



    /**
     * With restart, the player list is cleared and saved content is rerun after
     * CONTENT_RELOAD_ON_TIMEOUT_MS, and a second error within that time replaces the pending
     * reload; without restart, playback advances as if the duration had ended.
     */
    fun handleMediaError(
        media: Media,
        message: String,
        restart: Boolean)
    {
        Timber.e("handle media (${media.id} - ${media.downloadUrl}) error: $message")

        _errorContentReload?.cancel()      // cancel current reload
        if (restart)
        {
            clearExoplayerList.postValue(true)
            _errorContentReload = _timer.schedule(CONTENT_RELOAD_ON_TIMEOUT_MS)
            {
               // back on the main thread, where the content state is kept
               uiScope.launch { restartContent() }
            }
        }
        else mediaStoppedNext()
    }

    /**
     * Picks the item after the stopped one: the next in its group, or, if it was the last, the
     * first of the following group with wraparound. E.g. with three groups and the last item of
     * group 2 stopped, the index becomes (2 + 1) % 3 = 0.
     */
    private fun selectNextMedia(media: Media)
    {
        Timber.i("<<<<<< select next media <<<<<< $media")
        repository.logInfoToserv( "<<<<<< select next media <<<<<< $media")

        // Guards against an index left over after the groups were cleared.
        if (_mediaGroupIndex >= _mediaGroups.size) return
        var mediaIndex = _mediaGroups[_mediaGroupIndex].indexOf(media)

        if (mediaIndex < 0)
        {
            _mediaGroupIndex = groupIndexByMedia(media)
            mediaIndex = _mediaGroups[_mediaGroupIndex].indexOf(media)
            if (mediaIndex < 0) return
        }

        val indexOfLast = _mediaGroups[_mediaGroupIndex].size - 1

        if (mediaIndex < indexOfLast)
        {
            _mediaToPlay = _mediaGroups[_mediaGroupIndex][mediaIndex + 1]

            // preload media here
            _preloadMedia.postValue(_mediaToPlay)
            // Any type other than video or YouTube is played as an image.
            if(_mediaToPlay?.type == MEDIA_CONTENT_VIDEO) _playVideo.postValue(true)
            else if(_mediaToPlay?.type == MEDIA_CONTENT_YOUTUBE) _playYoutube.postValue(true)
            else _playImage.postValue(true)
            return
        }

        // next group from mediaIndex == indexLast(rgIndex)
        _mediaGroupIndex = (_mediaGroupIndex + 1) % _mediaGroups.size
        _mediaToPlay = _mediaGroups[_mediaGroupIndex][0]
        Log.d(TAG, "selectNextMedia: $_mediaToPlay")

        // Only images are published here, since each video already passed through preloadMedia
        // when it was received. With a single one-image group the same image comes back, is not
        // posted again, and only playImage is raised.
        if (_mediaToPlay?.type == MEDIA_CONTENT_IMAGE && _preloadMedia.value != _mediaToPlay)
        {
            _preloadMedia.postValue(_mediaToPlay)
        }
        if(_mediaToPlay?.type == MEDIA_CONTENT_VIDEO) _playVideo.postValue(true)
        else if(_mediaToPlay?.type == MEDIA_CONTENT_YOUTUBE) _playYoutube.postValue(true)
        else _playImage.postValue(true)
    }
    
    /**
     * Called when the player stops a media; with no groups, nothing is selected.
     */
    fun mediaStopped(media: Media)
    {
        Timber.d("dedia stopped: <${ if 
            (media.type == MEDIA_CONTENT_VIDEO) "=====" else "-----"} " +
            "media has stopped, id: ${media.id}, index: ${indexOf(media)}")
    // a media stopped was sent from player
            if (_mediaGroups.size == 0) return
            selectNextMedia(media)
    }

    /**
     * Path used by the duration timer and by errors without restart; the repository supplies the
     * next media instead of the groups.
     */
    fun mediaStoppedNext()
    {
        _expoInterval?.cancel()
        repository.getNextMedia()
    }

    /**
     * Only logs; unlike handleMediaError it neither advances nor restarts.
     */
    fun mediaError(
        media:      Media,
        details:    String?)
    {
        Timber.e("Media (id: ${media.id} playing error, details: ${details ?: "N/A"}")

    }

    fun hasMediaToPlay(): Boolean = !(_mediaGroups.size == 0)

    fun cancelDownloads()
    {
        repository.cancelAllDownloads()
    }
    fun logInfoToServ(message: String)
    {
        repository.logInfoToserv(message)
    }
    fun logErrToServ(message: String)
    {
        repository.logErrToserv(message)
    }
    fun sendStateToServer()
    {
        repository.sendStateToserv()
    }
    fun setAppStateToDashboard()
    {
        repository.setStateTodashboard()
    }
    fun checkUpdateDialogShow()
    {
        ioScope.launch {
            // Waits 20 s before asking the repository. postValue is used because this runs on the
            // IO dispatcher. A check that fails (a refused token, a server error, no network, a
            // version that is no number) shows no prompt.
            delay(20000)
            try {
                val isShown = repository.isUpdateDialogShow()
                Log.d(TAG, "checkUpdateDialogShow: $isShown")
                showUpdateDialog.postValue(isShown)
            } catch (e: Exception) {
                Log.d(TAG, "checkUpdateDialogShow: $e")
            }
        }
    }
    /**
     * Raised by checkUpdateDialogShow; it stays false when the check throws.
     */
    val showUpdateDialog = MutableLiveData(false)

    override fun onCleared()
    {
        // Nothing that the view model started outlives it.
        _timer.cancel()
        uiJob.cancel()
        ioJob.cancel()
    }

    fun getMediaLocalPath(media: Media) = repository.getMediaLocalPath(media)

    companion object
    {

        // Delay before a restart requested by handleMediaError.
        const val CONTENT_RELOAD_ON_TIMEOUT_MS  = 1000L
        const val TAG = "LiveViewModel"

    }

}
