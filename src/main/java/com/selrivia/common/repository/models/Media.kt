/*
 * Describes one media item read from JSON through Gson, sorts it into a MediaContentType from its
 * content type string, and resolves playable YouTube stream links for it. Link resolution goes
 * from the download URL to a video id, then to stream info from NewPipeService, then through the
 * selection policy from getDesiredVideoResolution. The type decides whether the stored link is the
 * selected video stream or the HLS URL. The top-level functions decide which items can be cached
 * and count those the profile has not cached yet.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName
import com.selrivia.common.pipe.NewPipeService
import com.selrivia.common.pipe.models.StreamSelectionPolicy
import com.selrivia.common.pipe.models.VideoQuality
import com.selrivia.common.pipe.models.VideoResolution
import com.selrivia.common.repository.config.RootConfig
import com.selrivia.youtube.getYoutubeVideoId
import timber.log.Timber

data class Media(
    @SerializedName("badge")
    val badge: String?,
    @SerializedName("content_type")
    val contentType: String,
    @SerializedName("description")
    val description: String?,
    @SerializedName("digest")
    val digest: String,
    @SerializedName("download_url")
    val downloadUrl: String,
    @SerializedName("duration")
    var duration: Double,
    @SerializedName("filename")
    val fileName: String,
    @SerializedName("filesize")
    val fileSize: Int,
    @SerializedName("finished_at")
    val finishedAt: String?,
    @SerializedName("height")
    val height: Int?,
    @SerializedName("id")
    val id: Long,
    @SerializedName("length")
    val length: Double,
    @SerializedName("local_path")
    var localPath: String?,
    @SerializedName("name")
    val name: String,
    @SerializedName("preview_url")
    val previewUrl: String?,
    @SerializedName("started_at")
    val startedAt: String?,
    @SerializedName("tags")
    val tags: ArrayList<String>,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("thumbnail_url")
    val thumbnailUrl: String?,
    @SerializedName("type")
    val mediaType: String,
    @SerializedName("url")
    val url: String,
    @SerializedName("width")
    val width: Int?,
    @SerializedName("original_id")
    val originalId: Long?,
) {
    var tag: Long = 0
    var youTubeLink: String? = null
    var youTubeAudioLink: String? = null

    /**
     * Branch order matters: the "youtube" plus "stream" case must come before the plain "youtube"
     * case, so "youtube/stream" gives MEDIA_CONTENT_YOUTUBE_STREAM and "youtube/video" gives
     * MEDIA_CONTENT_YOUTUBE; "Video/MP4" gives MEDIA_CONTENT_VIDEO after lowercasing.
     */
    val type
        get() =
            when {
                contentType.lowercase().startsWith("video") -> MediaContentType.MEDIA_CONTENT_VIDEO
                contentType.lowercase().startsWith("image") -> MediaContentType.MEDIA_CONTENT_IMAGE
                contentType.lowercase().startsWith("widget") -> MediaContentType.MEDIA_CONTENT_WIDGET
                contentType.lowercase().startsWith("youtube") && contentType.contains("stream") -> MediaContentType.MEDIA_CONTENT_YOUTUBE_STREAM
                contentType.lowercase().startsWith("youtube") -> MediaContentType.MEDIA_CONTENT_YOUTUBE
                contentType.lowercase().startsWith("web/page") -> MediaContentType.WEB_VIEW
                else -> MediaContentType.MEDIA_CONTENT_ANY
            }
    val isIPTV
        get() = contentType.lowercase().endsWith("iptv")

    /**
     * Resolves links only once, because an existing youTubeLink returns at once. With the default
     * of 3 it tries at most four times, recursing on each exception.
     */
    fun setYutubeLink(retries: Int = 3) {
        if (this.youTubeLink != null) return
        try {
            val id = downloadUrl.getYoutubeVideoId()
            val info = NewPipeService.get().getStreamInfoByVideoId(id)
            val selection: StreamSelectionPolicy.StreamSelection? = getDesiredVideoResolution(false)?.select(info)
            // With no selection, or no separate audio stream, the link stays null.
            youTubeAudioLink = selection?.audioStreamUri?.toString()
            // A plain YouTube item stores the selected progressive video stream; every other type,
            // such as a YouTube stream, stores the HLS URL.
            if (type == MediaContentType.MEDIA_CONTENT_YOUTUBE) {
                Timber.d("setYutubeLink: ${this.name} ${selection?.videoStreamUri}")
                youTubeLink = selection?.videoStreamUri?.toString()
            } else {
                Timber.d("setYutubeLink: ${this.name} ${info.hlsUrl}")
                youTubeLink = info.hlsUrl
            }
        } catch (e: Exception) {
            Timber.d("get youtube link failed $e")
            // a few retries; a link still missing is looked up again on the next call
            if (retries > 0) setYutubeLink(retries - 1)
        }
    }

    /**
     * Always fetches fresh stream info and overwrites both links, even if they are already set.
     */
    fun reSetYutubeLink() {
        try {
            val id = downloadUrl.getYoutubeVideoId()
            val info = NewPipeService.get().getStreamInfoByVideoId(id)
            val selection: StreamSelectionPolicy.StreamSelection? = getDesiredVideoResolution(false)?.select(info)
            youTubeAudioLink = selection?.audioStreamUri?.toString()
            if (type == MediaContentType.MEDIA_CONTENT_YOUTUBE) {
                Timber.d("resetYutubeLink: ${this.name} ${selection?.videoStreamUri}")
                Timber.d("oldYoutubeLink: ${this.name} ${youTubeLink}")
                youTubeLink = selection?.videoStreamUri?.toString()
            } else {
                Timber.d("resetYutubeLink: ${this.name} ${info.hlsUrl}")
                youTubeLink = info.hlsUrl
            }
        } catch (e: Exception) {
            Timber.d("reset youtube link failed $e")
            // The fallback keeps any earlier link unchanged, because setYutubeLink returns early
            // while youTubeLink is non-null.
            setYutubeLink()
        }
    }
}

/**
 * Selection is capped between 1080p and 144p, aiming for best quality, whatever forDownload is.
 */
fun getDesiredVideoResolution(forDownload: Boolean): StreamSelectionPolicy = StreamSelectionPolicy(true, VideoResolution.RES_1080P, VideoResolution.RES_144P, VideoQuality.BEST_QUALITY)

/**
 * Case-sensitive checks: IPTV, YouTube and web content cannot be cached, so "video/mp4" passes and
 * "youtube/video" fails.
 */
fun mediaIsCashable(media: Media): Boolean =
    !media.contentType.endsWith("iptv") &&
        !media.contentType.startsWith("youtube") &&
        !media.contentType.startsWith("web")

/**
 * Counts only items that are cacheable and not yet cached in the profile, so an empty list gives
 * 0.
 */
fun countCachableMedia(list: List<Media>, config: RootConfig): Int =
    list.count { media ->
        val isCashable = mediaIsCashable(media)
        val isCached = config.profile.mediaIsCached(media)
        isCashable && !isCached
    }
