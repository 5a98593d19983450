package com.selrivia.common.pipe.models

import android.net.Uri
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.VideoStream

/**
 * Picks the stream to play from a StreamInfo: among the muxed and video-only streams whose height
 * lies within [minResolution, maxResolution], the highest (BEST_QUALITY) or lowest (WORST_QUALITY)
 * one. When a muxed and a video-only stream have that height, preferVideoOnlyStreams decides which
 * wins. A video-only stream is played with the audio stream of the highest bitrate, and is only
 * considered when there is an audio stream.
 */
class StreamSelectionPolicy(
    val preferVideoOnlyStreams: Boolean,
    val maxResolution: VideoResolution,
    val minResolution: VideoResolution,
    val quality: VideoQuality,
) {
    /** audioStreamUri is null when the video stream carries its own sound. */
    data class StreamSelection(val videoStreamUri: Uri, val audioStreamUri: Uri?)

    /** null when no stream fits the range. */
    fun select(info: StreamInfo): StreamSelection? {
        val audio: AudioStream? = info.audioStreams.maxByOrNull { it.averageBitrate }
        val candidates = info.videoStreams.filter { !it.isVideoOnly } +
            (if (audio != null) info.videoOnlyStreams else emptyList())
        val allowed = minResolution.height..maxResolution.height
        val inRange = candidates.mapNotNull { stream -> heightOf(stream)?.takeIf { it in allowed }?.let { stream to it } }
        val order = compareBy<Pair<VideoStream, Int>> { (_, height) ->
            if (quality == VideoQuality.BEST_QUALITY) height else -height
        }.thenBy { (stream, _) -> stream.isVideoOnly == preferVideoOnlyStreams }
        val (video, _) = inRange.maxWithOrNull(order) ?: return null
        val audioUri = if (video.isVideoOnly) Uri.parse(audio!!.url) else null
        return StreamSelection(Uri.parse(video.url), audioUri)
    }

    /** Height in a resolution label such as "720p" or "1080p60"; null when there is none. */
    private fun heightOf(stream: VideoStream): Int? =
        RESOLUTION.find(stream.resolution)?.groupValues?.get(1)?.toIntOrNull()

    override fun toString() =
        "StreamSelectionPolicy(preferVideoOnlyStreams=$preferVideoOnlyStreams, " +
            "max=$maxResolution, min=$minResolution, quality=$quality)"

    private companion object {
        val RESOLUTION = Regex("^(\\d+)p")
    }
}
