/*
 * Plays the content items that an activity-scoped LiveViewModel pushes through LiveData, and
 * reports playback progress and errors back to it. Each item from nextMediaToPlay or demoMedia is
 * routed by its type to ExoPlayer (files, IPTV/HLS, YouTube links), to Glide for still images, or
 * to a WebView, and the matching view is made the visible one. The ExoPlayer instance is built in
 * onStart and released in onStop, so the play methods only act while the fragment is started. A
 * single Player.Listener turns player errors and buffering stalls longer than 30 s into view model
 * calls such as mediaError, handleMediaError and restartContent. Toasts are throttled by a shared
 * timestamp.
 */
package com.selrivia.android_tv.player

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioSink
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory
import com.google.android.exoplayer2.source.ClippingMediaSource
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.MimeTypes
import com.selrivia.android_tv.R
import com.selrivia.android_tv.common.LiveViewModel
import com.selrivia.android_tv.databinding.FragmentPlayerBinding
import com.selrivia.common.AppState
import com.selrivia.common.repository.models.Media
import com.selrivia.common.repository.models.MediaContentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask

/**
 * Plays media contents.
 */
class PlayerFragment : Fragment() {
    companion object {
        const val TAG = "PlayerFragment"
        const val UPD_DIALOG_TAG = "PlayerFragment"
    }

    private lateinit var _viewModel: LiveViewModel
    private var binding: FragmentPlayerBinding? = null

    /**
     * Built in onViewCreated. Every play method dereferences it with !!, so they may only run
     * after the view has been created.
     */
    private var _dataSourceFactory: DefaultDataSourceFactory? = null

    /**
     * Non-null only between initVideoPlayer (onStart) and releaseVideoPlayer (onStop); the play
     * methods use ?. so calls made outside that window change nothing in the player.
     */
    private var videoPlayer: SimpleExoPlayer? = null
    /**
     * Created once with the fragment, so releaseVideoPlayer can remove the same instance that
     * initVideoPlayer added.
     */
    private var playbackListener: Player.Listener = playbackStateListener()
    /**
     * Time of the last toast, in ms since epoch; 0 lets the first error toast through at once.
     */
    private var toastShowTime: Long = 0
    /**
     * Minimum gap in ms between error toasts from onPlayerError. With the last toast at t=5,000
     * and an error at t=12,000, the gap is 7,000, which is not above 10,000, so no toast is shown
     * and no server log is sent.
     */
    private var toastCounterLimit: Long = 10_000
    private val BUFF_TIMER_LIMIT: Long = 30_000 // in milliseconds
    private val RESTART_CONTENT_TIME: Long = 60 // sec
    /**
     * The pending buffering-timeout task; it is replaced on every new buffering state and
     * cancelled on any later playback state change.
     */
    private var bufferingTimer: TimerTask? = null
    private val buffTimer = Timer()    // one thread for every buffering timeout
    private var ioJob = Job()
    /**
     * Background scope used by startReloadContentTimer. Its job is never cancelled in this class,
     * so a delay already started keeps running after the view is gone.
     */
    private val ioScope = CoroutineScope(ioJob + Dispatchers.IO)
    private var uiJob = Job()
    private val uiScope = CoroutineScope(uiJob + Dispatchers.Main)

    private val addedExoMediaIdsSet = HashSet<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("lifecycle -> onCreate")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Timber.d("lifecycle -> onCreateView")
        configureViewModel()
        return inflater.inflate(R.layout.fragment_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Timber.d("lifecycle -> onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentPlayerBinding.bind(view)
        binding?.registrationWidget?.visibility = View.GONE

        // The second argument is the HTTP user agent string that every data source made by this
        // factory sends with its requests.
        _dataSourceFactory = DefaultDataSourceFactory(requireContext(), "Google Chrome")
        binding?.let {
            Glide.with(requireContext())
                .load(R.drawable.unavailable_iptv)
                .fitCenter()
                .into(it.ipChanelBroke)

            // JavaScript and wide-viewport/overview settings let full desktop-style pages render
            // scaled to the screen.
            it.webView.apply {
                settings.javaScriptEnabled = true
                settings.javaScriptCanOpenWindowsAutomatically =  true
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                // An empty WebViewClient makes the WebView load followed links itself instead of
                // handing them to an external browser.
                webViewClient = object : WebViewClient() {}
            }
        }
    }

    private fun preloadVideo(media: Media) {
        val uri = media.localPath ?: media.downloadUrl

        Timber.d("==> Preload video, id: ${media.id}, index: ${_viewModel.indexOf(media)}, duration: ${(media.duration * 1000).toInt()} =====================")

        val mediaItemBuilder = MediaItem.Builder()
            .setUri(uri)
            .setTag(media)
            .setMediaId(media.id.toString())

        if (media.isIPTV && !_viewModel.isOnlyMediaToPlay()) {
            mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
            mediaItemBuilder.setClipStartPositionMs(0)
            mediaItemBuilder.setClipEndPositionMs((media.duration * 1000).toLong())
        }

        val mediaItem = mediaItemBuilder.build()

        val mediaSource = when {
            media.isIPTV -> {
                val factory = DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS or
                        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES,
                    false)
                val iptvDurationTime = (media.duration * 1000).toLong()
                val hlsMediaSource = HlsMediaSource.Factory(_dataSourceFactory!!)
                    .setExtractorFactory(factory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(mediaItem)
                ClippingMediaSource(hlsMediaSource, iptvDurationTime * 1000)
            }
            else -> {
                DefaultMediaSourceFactory(_dataSourceFactory!!).createMediaSource(mediaItem)
            }
        }

        if (videoPlayer != null && videoPlayer!!.mediaItemCount == 0) {
            videoPlayer?.setMediaSource(mediaSource)
        } else {
            videoPlayer?.addMediaSource(mediaSource)
        }
        videoPlayer?.prepare()
    }

    /**
     * Demo playback replaces the whole player playlist with this one local file and starts it
     * right away.
     */
    private fun playDemoVideo(media: Media) {
        val uri = _viewModel.getMediaLocalPath(media)

        Timber.d("==> Play demo video, id: ${media.id}, index: ${_viewModel.indexOf(media)}, duration: ${(media.duration * 1000).toInt()} =====================")

        val mediaItemBuilder = MediaItem.Builder()
            .setUri(uri)
            .setTag(media)
            .setMediaId(media.id.toString())

        val mediaItem = mediaItemBuilder.build()

        val mediaSource = DefaultMediaSourceFactory(_dataSourceFactory!!).createMediaSource(mediaItem)

        videoPlayer?.setMediaSource(mediaSource)
        videoPlayer?.prepare()
        videoPlayer?.play()
    }

    /**
     * Replaces the playlist with one item and prepares it; playExoVideo calls play() afterwards.
     * IPTV items stream from downloadUrl, and every other item plays from the local path that the
     * view model resolves.
     */
    private fun playExoMediaNewPre(media: Media) {
        val uri = if (media.isIPTV) media.downloadUrl else _viewModel.getMediaLocalPath(media)
        Timber.d("==> Play video, id: ${media.id}, index: ${_viewModel.indexOf(media)}, duration: ${(media.duration * 1000).toInt()} =====================")

        val mediaItemBuilder = MediaItem.Builder()
            .setUri(uri)
            .setTag(media)
            .setMediaId(media.id.toString())

        // When IPTV is not the only item, it is forced to HLS and clipped on the MediaItem to its
        // duration, so a live stream ends and the playlist can move on. For example, a duration of
        // 45.0 gives an end position of 45,000 ms.
        if (media.isIPTV && !_viewModel.isOnlyMediaToPlay()) {
            mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
            mediaItemBuilder.setClipStartPositionMs(0)
            mediaItemBuilder.setClipEndPositionMs((media.duration * 1000).toLong())
        }

        val mediaItem = mediaItemBuilder.build()

        val mediaSource = when {
            media.isIPTV -> {
                // The TS reader flags make the extractor find access units and accept keyframes
                // that are not IDR frames. The false argument disables the constant bitrate
                // seeking option.
                val factory = DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS or
                        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES,
                    false)
                val iptvDurationTime = (media.duration * 1000).toLong()
                val hlsMediaSource = HlsMediaSource.Factory(_dataSourceFactory!!)
                    .setExtractorFactory(factory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(mediaItem)
                // ClippingMediaSource takes microseconds. A duration of 45.0 s becomes 45,000 ms
                // and then 45,000,000 µs. This wrapping applies to every IPTV item, even when it
                // is the only media to play.
                ClippingMediaSource(hlsMediaSource, iptvDurationTime * 1000)
            }
            else -> {
                DefaultMediaSourceFactory(_dataSourceFactory!!).createMediaSource(mediaItem)
            }
        }
        // setMediaSource drops any items already queued, so only this item is in the player
        // afterwards.
        videoPlayer?.setMediaSource(mediaSource)
        videoPlayer?.prepare()
        _viewModel.mediaStarted(media)
    }

    private fun playExoMediaNew(media: Media) {
        if (addedExoMediaIdsSet.contains(media.id)) {
            val hasNext = videoPlayer?.hasNext()!!
            if (hasNext) {
                videoPlayer?.next()
            } else {
                Log.d(TAG, "playExoMediaNew: next false")
            }
            videoPlayer?.play()
        } else {
            preloadVideo(media)
            addedExoMediaIdsSet.add(media.id)
            videoPlayer?.play()
        }

        videoPlayer?.prepare()
        _viewModel.mediaStarted(media)
    }

    /**
     * ViewModel configuration: subscription for content  changed, progress changed.
     */
    private fun configureViewModel() {
        // Scoped to the activity, so this fragment shares one LiveViewModel instance with anything
        // else in the same activity that asks for it.
        _viewModel = ViewModelProvider(requireActivity()).get(LiveViewModel::class.java)

        // If content (source json or media) was updated we have to reset video player list and set new video list.
        _viewModel.resetVideo.observe(viewLifecycleOwner, { reset ->
            if (reset) {
                // The reset is acknowledged before the player is stopped and its items are
                // cleared.
                _viewModel.videoWasReset()
                videoPlayer?.stop()
                videoPlayer?.clearMediaItems()
            }
        })

        // Show download progress
        _viewModel.showProgress.observe(viewLifecycleOwner, { progress ->
            Timber.d("download progress: $progress")

            // A null value means no download is in progress, so the bar and its text are hidden.
            // An integer value is shown as the bar's progress.
            if (progress != null) {
                binding?.progress?.visibility = View.VISIBLE
                binding?.progressText?.visibility = View.VISIBLE
                binding?.progress?.progress = progress
                binding?.progress?.invalidate()
            } else {
                binding?.progress?.visibility = View.INVISIBLE
                binding?.progressText?.visibility = View.INVISIBLE
            }
        })

        // Listen for new media video to play
        _viewModel.nextMediaToPlay.observe(viewLifecycleOwner, { media ->
            Timber.d("next media to play: $media")
            // Dispatches by content type. The YouTube branches call openExo here because their
            // play methods do not switch views, while playExoVideo calls openExo itself. Types not
            // listed are ignored.
            if (media != null) {
                when (media.type) {
                    MediaContentType.MEDIA_CONTENT_IMAGE -> this@PlayerFragment.playImage(media)
                    MediaContentType.MEDIA_CONTENT_YOUTUBE -> {
                        this@PlayerFragment.openExo()
                        this@PlayerFragment.playYouVideo(media)
                    }
                    MediaContentType.MEDIA_CONTENT_YOUTUBE_STREAM -> {
                        this@PlayerFragment.openExo()
                        this@PlayerFragment.playYouStream(media)
                    }
                    MediaContentType.MEDIA_CONTENT_VIDEO -> {
                        this@PlayerFragment.playExoVideo(media)
                    }
                    MediaContentType.WEB_VIEW -> this@PlayerFragment.playWebView(media)
                    else -> {}
                }
            } else {
                // A null next item means the playlist has nothing left, and the stop image is
                // shown only in the production player state.
                if (_viewModel.appState.value == AppState.PROD_CONTENT_PLAYER) {
                    showStopPlaylistImage()
                }
            }
        })

        // If it's demo content - play content.
        _viewModel.demoMedia.observe(viewLifecycleOwner, { media ->
            if (media != null) {
                // Demo playback always shows the registration widget on top of the video.
                this.binding?.registrationWidget?.visibility = View.VISIBLE
                this@PlayerFragment.openExo()
                this@PlayerFragment.playDemoVideo(media)
            }
        })

        // Set internet connection status.
        _viewModel.disconnected.observe(viewLifecycleOwner, { disconnected ->
            binding?.disconnectedIcon?.visibility = if (disconnected) View.VISIBLE else View.INVISIBLE
        })

        // clearExoplayerList is a one-shot signal. It is reset to false after clearing, so the
        // value that LiveData redelivers to a new observer does not clear the playlist again.
        _viewModel.clearExoplayerList.observe(viewLifecycleOwner, { clear ->
            if (clear) {
                clearExoPlayerPlaylist()
                _viewModel.clearExoplayerList.value = false
            }
        })

        // Set shown registration code status; the demo player always shows it
        _viewModel.showRegistrationCode.observe(viewLifecycleOwner, { showRegCode ->
            binding?.registrationWidget?.visibility =
                    if (showRegCode || _viewModel.appState.value == AppState.DEMO_CONTENT_PLAYER) View.VISIBLE else View.GONE
        })

        // A second observer of disconnected. Both observers run on each change, and this one hides
        // the icon unless disconnectStatusCanBeShown() allows it.
        _viewModel.disconnected.observe(viewLifecycleOwner, { disconnected ->
            binding?.disconnectedIcon?.visibility =
                    if (disconnectStatusCanBeShown())
                        if (disconnected) View.VISIBLE else View.INVISIBLE
                    else View.INVISIBLE
        })
    }

    override fun onStart() {
        super.onStart()
        Timber.d("lifecycle -> onStart")
        // The player is created here and released in onStop, so each start/stop cycle builds a new
        // player and calls restartContent again.
        initVideoPlayer()
        if (_viewModel.appState.value == AppState.PROD_CONTENT_PLAYER) {
            this.binding?.registrationWidget?.visibility = View.INVISIBLE
        }
        // Only the production player reports its state to the server when it starts.
        if (_viewModel.appState.value != null) {
            if (_viewModel.appState.value!! == AppState.PROD_CONTENT_PLAYER) {
                _viewModel.sendStateToServer()
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        Timber.d("lifecycle -> onPause")
        // The registration widget is hidden whenever the fragment leaves the foreground, and the
        // demo or registration-code observers show it again.
        this.binding?.registrationWidget?.visibility = View.INVISIBLE
    }

    override fun onStop() {
        super.onStop()
        Timber.d("lifecycle -> onStop")
        // Releasing here stops playback and cancels any pending buffering timeout before the
        // fragment is hidden.
        releaseVideoPlayer()
    }

    override fun onDestroyView() {
        Timber.d("lifecycle -> onDestroyView")
        // The view model is told the player is gone before the binding is cleared. After this, all
        // binding?. calls do nothing.
        _viewModel.playerIsTerminated()
        binding = null
        super.onDestroyView()
    }
    
    /**
     * The icon may show only in the demo player state or when mediaHasIPTV() is true.
     */
    private fun disconnectStatusCanBeShown(): Boolean {
        if (_viewModel.appState.value == AppState.DEMO_CONTENT_PLAYER ||
            _viewModel.mediaHasIPTV()) {
            return true
        }
        return false
    }

    private fun playbackStateListener(): Player.Listener {
        return object : Player.Listener {

            override fun onPlayerError(error: ExoPlaybackException) {
                // The Media was stored as the MediaItem tag by the play methods. An error with no
                // current item or no tag is only logged.
                val media = videoPlayer?.currentMediaItem?.playbackProperties?.tag as Media?

                if (media == null) {
                    Timber.e("Wrong media type smart cast!!")
                    return
                }

                Timber.e("!!! Current media playback error, id: ${media.id}, url: ${media.downloadUrl}")
                // Audio discontinuities are only logged. Playback is left as it is and no error is
                // sent to the view model.
                if(error.cause is AudioSink.UnexpectedDiscontinuityException) {
                    Timber.e("Audio sync non-critical exception, will be handled on next resync")
                    return
                }
                // Only source errors are sent to the view model through mediaError. Renderer,
                // unexpected and other error types are only logged here.
                when (error.type) {
                    ExoPlaybackException.TYPE_SOURCE -> {
                        Timber.e("ExoPlayer error, TYPE_SOURCE: %s", error.sourceException.message)
                        Log.d(TAG, "onPlayerError: ${error}")
                        _viewModel.mediaError(media, error.sourceException.message)
                    }
                    ExoPlaybackException.TYPE_RENDERER ->
                        Timber.e("ExoPlayer error, TYPE_RENDERER: %s", error.rendererException.message)
                    ExoPlaybackException.TYPE_UNEXPECTED ->
                        Timber.e("ExoPlayer error, TYPE_UNEXPECTED: %s", error.unexpectedException.message)
                    ExoPlaybackException.TYPE_REMOTE ->
                        Timber.e("ExoPlayer error, TYPE_REMOTE: %s", error.unexpectedException.message)
                    else ->
                        Timber.e("ExoPlayer error, TYPE_NOT_FOUND: %s", error.unexpectedException.message)
                }

                // When the only item to play is a broken IPTV stream, a fallback image is shown
                // and content is restarted after a delay. Any other item is reported to
                // handleMediaError so that playback can move on. Both run on the main thread.
                if (_viewModel.isOnlyMediaToPlay() && media.isIPTV) {
                    MainScope().launch {
                        showIptvBrokenImage()
                        startReloadContentTimer()
                    }
                } else {
                    Timber.i("broken channel skipped ${media.url}")
                    MainScope().launch {
                        _viewModel.handleMediaError(media, error.toString(), false)
                    }
                }

                // This server log and the toast share the 10 s throttle. The toast text depends on
                // whether the item is IPTV, YouTube or other media.
                if (System.currentTimeMillis() - toastShowTime > toastCounterLimit) {
                    _viewModel.logInfoToServ("broken channel skipped ${media.url}")
                    if (media.isIPTV) {
                        showToast(resources.getString(R.string.ip_tv_skip))
                    } else if (media.type == MediaContentType.MEDIA_CONTENT_YOUTUBE ||
                        media.type == MediaContentType.MEDIA_CONTENT_YOUTUBE_STREAM) {
                        showToast(resources.getString(R.string.you_video_skip))
                    } else {
                        showToast(resources.getString(R.string.media_skip))
                    }
                }
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                Timber.d("onPlayerStateChanged, playWhenReady: $playWhenReady, playbackState: $playbackState")

            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)

                // Transitions and playing changes are only logged. An item without a Media tag is
                // skipped quietly.
                val media = videoPlayer?.currentMediaItem?.playbackProperties?.tag as? Media ?: return
                Timber.d("--- Playing changed: $isPlaying, media id: ${media.id},  index: ${_viewModel.indexOf(media)}")
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                val media = mediaItem?.playbackProperties?.tag as? Media ?: return
                Timber.d("Video transition, media index: ${_viewModel.indexOf(media)}, mediaId: ${media.id}, reason: ${when (reason) {
                    Player.MEDIA_ITEM_TRANSITION_REASON_SEEK -> "seek"
                    Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> "auto"
                    Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT -> "seek"
                    Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED -> "playlist_changed"
                    else -> "UNDEFINED"
                }}")

                super.onMediaItemTransition(mediaItem, reason)

                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
                    Log.d(TAG, "onMediaItemTransition: playlist changed")
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // The buffering timeout is cancelled on every state change of a tagged item, and a
                // new one is armed only on entering BUFFERING. So the timeout fires only if
                // buffering lasts 30 s with no other state change in between.
                val media = videoPlayer?.currentMediaItem?.playbackProperties?.tag as? Media
                if (media != null) {
                    dropBuffTimer()
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            // player instance has been just created and not any video was loaded
                            Timber.d("    Playback state changed -> idle, index: ${_viewModel.indexOf(media)}")
                        }
                        Player.STATE_BUFFERING -> {
                            Timber.d("   Playback state changed -> buffering, index: ${_viewModel.indexOf(media)}")
                            processNextBuffVideo(media)
                        }
                        Player.STATE_READY -> {
                            Timber.d("   Playback state changed -> ready, index: ${_viewModel.indexOf(media)}")
                        }
                        Player.STATE_ENDED -> {
                            Timber.d("    Playback state changed -> ended")

                        }
                        else -> Timber.d("    Playback state changed -> other...")
                    }
                }
            }
        }
    }

    /**
     * Arms a 30 s buffering timeout for this item and cancels any earlier one, so only one timeout
     * is pending at a time. If it fires, the item is logged to the server and handed to
     * handleMediaError.
     */
    private fun processNextBuffVideo(media: Media) {
        bufferingTimer?.cancel()
        // A TimerTask runs on its Timer's own background thread, not the main thread, so these
        // view model calls happen off the main thread. Each call schedules on buffTimer.
        bufferingTimer = object : TimerTask() {
            override fun run() {
                _viewModel.logInfoToServ("channel buffering timeout skipped ${media.url}")
                _viewModel.handleMediaError(media, "buffering timeout", false)
                // For YouTube items, setYutubeLink is called on the Media after the error is
                // reported.
                if (media.type == MediaContentType.MEDIA_CONTENT_YOUTUBE) {
                    media.setYutubeLink()
                }
            }
        }.also { t ->
            buffTimer.schedule(t, BUFF_TIMER_LIMIT)
        }
    }

    /**
     * Show static image on error.
     */
    private fun showIptvBrokenImage() {
        Log.d(TAG, "showIptvBrokenImage: show")
        // The video and image views are hidden so the broken-channel image is the only visible
        // content.
        binding?.videoView?.visibility = View.GONE
        binding?.imageView?.visibility = View.GONE
        binding?.ipChanelBroke?.visibility = View.VISIBLE
    }

    private fun showStopPlaylistImage() {
        binding?.let {
            // The stop image is loaded again on every call, then it is shown and the other content
            // views are hidden.
            Glide.with(requireContext())
                .load(R.drawable.stop_playlist)
                .fitCenter()
                .into(it.ipStopPlaylist)
        }
        Log.d(TAG, "showStopPlaylistImage: show")
        binding?.videoView?.visibility = View.GONE
        binding?.imageView?.visibility = View.GONE
        binding?.ipChanelBroke?.visibility = View.GONE
        binding?.ipStopPlaylist?.visibility = View.VISIBLE
    }

    private fun startReloadContentTimer() {
        // Runs on the IO dispatcher. restartContent is therefore called off the main thread, 60 ×
        // 1000 = 60,000 ms after the error. Each call starts its own independent delay.
        ioScope.launch {
            Timber.d("Restart content init")
            _viewModel.logInfoToServ("Restart content init")
            delay(RESTART_CONTENT_TIME * 1000)
            _viewModel.restartContent()
        }
    }

    /**
     * Initialize ExoPlayer.
     */
    private fun initVideoPlayer() {
        // Returns early if the player already exists, so a second onStart without an onStop in
        // between does not build a second player.
        if (videoPlayer != null) return

        val selector = DefaultTrackSelector(requireActivity()).apply {
            // Track selection is capped at 1920×1080, so higher-resolution variants of adaptive
            // streams are not chosen.
            setParameters(buildUponParameters().setMaxVideoSize(1920, 1080))
        }

        videoPlayer = SimpleExoPlayer.Builder(requireContext())
            .setTrackSelector(selector)
            .build()
        binding?.videoView?.player = videoPlayer
        // Repeat-all loops the playlist. A single item set with setMediaSource therefore repeats
        // until it is replaced. The network wake mode keeps the CPU and Wi-Fi awake during
        // streaming. Nothing starts until a play method calls play().
        videoPlayer?.repeatMode = Player.REPEAT_MODE_ALL
        videoPlayer?.setWakeMode(C.WAKE_MODE_NETWORK)
        videoPlayer?.playWhenReady = false
        videoPlayer?.addListener(playbackListener)
        videoPlayer?.prepare()

        // Once the player is attached to the view, the view model is asked to restart content so
        // that items are pushed to the new player.
        _viewModel.restartContent()
    }

    /**
     * Release ExoPlayer.
     */
    private fun releaseVideoPlayer() {
        // The listener is removed before stop and release, so their state changes do not reach
        // playbackListener; a pending buffering timeout is dropped with the player.
        if (videoPlayer != null) {
            dropBuffTimer()
            _viewModel.stopContent()
            videoPlayer?.removeListener(playbackListener)
            videoPlayer?.stop()
            videoPlayer?.release()
            videoPlayer = null
        }
    }


    private fun playImage(media: Media) {
        // The player is stopped so video and audio halt while the still image is on screen. The
        // image is loaded from the local path into the image view.
        videoPlayer?.stop()
        videoPlayer?.pause()
        val path = _viewModel.getMediaLocalPath(media)
        Glide.with(requireContext())
                .load(path)
                .fitCenter()
                .into(view?.findViewById<ImageView>(R.id.image_view)!!)
        binding?.imageView?.visibility = View.VISIBLE
        binding?.videoView?.visibility = View.GONE
        binding?.ipStopPlaylist?.visibility = View.GONE
        binding?.ipChanelBroke?.visibility = View.GONE
        _viewModel.mediaStarted(media)

        // The logged duration is truncated before scaling. For example, 2.5 s is logged as 2 ×
        // 1000 = 2000.
        Timber.d("-----> Play image, id: ${media.id}, index: ${_viewModel.indexOf(media)}, duration: ${media.duration.toInt() * 1000} ------------------")
    }

    private fun playExoVideo(media: Media) {
        // The video view is made visible first. Then the single item is set and prepared, and
        // playback starts.
        openExo()
        playExoMediaNewPre(media)
        videoPlayer?.play()
    }

    private fun playYouVideo(media: Media) {
        // Without a resolved YouTube link the item is skipped. A toast is shown and the view model
        // is asked to move to the next item.
        if (media.youTubeLink != null) {
            Timber.d("==> Play you video, id: ${media.id}, index: ${_viewModel.indexOf(media)}, duration: ${(media.duration * 1000).toInt()} =====================")

            val mediaItem: MediaItem.Builder = if (media.type == MediaContentType.MEDIA_CONTENT_YOUTUBE) {
                MediaItem.Builder().setUri(media.youTubeLink)
                    .setTag(media)
                    .setMediaId(media.id.toString())
            } else {
                MediaItem.Builder().setUri(media.youTubeLink)
                    .setTag(media)
                    .setMediaId(media.id.toString())
            }

            val mediaSource =
                DefaultMediaSourceFactory(_dataSourceFactory!!).createMediaSource(mediaItem.build())

            val youAudio = media.youTubeAudioLink
            // A separate audio link, if present and not the literal text "null", is merged with
            // the video source, so the two tracks are played together as one item.
            if (youAudio != null && youAudio != "null") {
                val intermediateMediaSource =
                    DefaultMediaSourceFactory(_dataSourceFactory!!)
                        .createMediaSource(MediaItem.fromUri(youAudio))

                val mergedSource = MergingMediaSource(
                    mediaSource,
                    intermediateMediaSource
                )
                videoPlayer?.setMediaSource(mergedSource)
            } else {
                videoPlayer?.setMediaSource(mediaSource)
            }

            videoPlayer?.prepare()
            videoPlayer?.play()
            _viewModel.mediaStarted(media)
        } else {
            showToast(resources.getString(R.string.you_video_skip))
            _viewModel.mediaStoppedNext()
        }
    }

    /**
     * Same flow as playYouVideo, but only the video link is used and no separate audio track is
     * merged.
     */
    private fun playYouStream(media: Media) {
        if (media.youTubeLink != null) {
            Timber.d("==> Play you video, id: ${media.id}, index: ${_viewModel.indexOf(media)}, duration: ${(media.duration * 1000).toInt()} =====================")

            val mediaItem: MediaItem.Builder = if (media.type == MediaContentType.MEDIA_CONTENT_YOUTUBE) {
                MediaItem.Builder().setUri(media.youTubeLink)
                    .setTag(media)
                    .setMediaId(media.id.toString())
            } else {
                MediaItem.Builder().setUri(media.youTubeLink)
                    .setTag(media)
                    .setMediaId(media.id.toString())
            }

            val mediaSource =
                DefaultMediaSourceFactory(_dataSourceFactory!!).createMediaSource(mediaItem.build())
            videoPlayer?.setMediaSource(mediaSource)

            videoPlayer?.prepare()
            videoPlayer?.play()
            _viewModel.mediaStarted(media)
        } else {
            showToast(resources.getString(R.string.you_video_skip))
            _viewModel.mediaStoppedNext()
        }
    }

    private fun playWebView(media: Media) {
        binding?.webView?.apply {
            // The page is loaded into the WebView before it is made visible. The view model is
            // told the item has started without waiting for the page to finish loading.
            loadUrl(media.url)
        }

        _viewModel.mediaStarted(media)
        showWebViewUi()
    }

    private fun openExo() {
        // Uses binding!!, so this must run while the view exists. It makes the video view the only
        // visible content view.
        binding!!.apply {
            videoView.visibility = View.VISIBLE
            imageView.visibility = View.GONE
            ipStopPlaylist.visibility = View.GONE
            ipChanelBroke.visibility = View.GONE
            webView.visibility = View.GONE
        }
    }

    fun clearExoPlayerPlaylist() {
        // Removes every queued item from the player; it does nothing while no player exists.
        videoPlayer?.clearMediaItems()
    }

    private fun showToast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
        // Records the time of this toast for the throttle in onPlayerError, including toasts shown
        // from the YouTube skip paths.
        toastShowTime = System.currentTimeMillis()
    }

    private fun dropBuffTimer() {
        // Cancels the pending timeout if there is one. The field keeps the cancelled task until
        // processNextBuffVideo replaces it.
        bufferingTimer?.cancel()
    }

    private fun showUpdateDialog() {
        val dialog = UpdateAppDialog()
        dialog.show(requireActivity().supportFragmentManager, UPD_DIALOG_TAG)
        uiScope.launch {
            dialog.isCancelable = false
        }
    }


    private fun showWebViewUi() {
        binding!!.apply {
            webView.visibility = View.VISIBLE
            videoView.visibility = View.GONE
            imageView.visibility = View.GONE
            ipChanelBroke.visibility = View.GONE
            ipStopPlaylist.visibility = View.GONE
        }
    }
}
