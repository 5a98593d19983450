// Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor.stream), which no
// registry here serves. YouTube cannot be reached from here, so this stand-in extracts nothing: for
// any video id it answers a fixed set of streams whose addresses lie under a base address taken
// from the Java system property "newpipe.stub.base" (default "http://127.0.0.1:8080/youtube/"):
//   muxed video (video + audio):  <base><id>/144p.mp4, 360p.mp4, 720p.mp4
//   video-only:                   <base><id>/1080p.mp4, 1440p.mp4
//   audio:                        <base><id>/audio-48.m4a, audio-128.m4a, audio-160.m4a
// Ids starting with "live" are live streams instead: no video or audio streams, and the HLS
// address <base><id>/live.m3u8. Other ids have an empty HLS address, as the real extractor gives.
package org.schabi.newpipe.extractor.stream

import java.net.URI
import org.schabi.newpipe.extractor.MediaFormat

class StreamInfo private constructor(
    val id: String,
    val url: String,
    val streamType: StreamType,
    val videoStreams: List<VideoStream>,
    val videoOnlyStreams: List<VideoStream>,
    val audioStreams: List<AudioStream>,
    /** HLS master playlist of a live stream; "" when there is none. */
    val hlsUrl: String,
) {
    override fun toString() = "StreamInfo($id, $streamType)"

    companion object {
        const val BASE_PROPERTY = "newpipe.stub.base"
        const val DEFAULT_BASE = "http://127.0.0.1:8080/youtube/"
        private val ID = Regex("[A-Za-z0-9_-]+")

        /** url is a YouTube watch address, https://www.youtube.com/watch?v=ID. */
        @JvmStatic
        fun getInfo(url: String): StreamInfo {
            val id = URI(url).rawQuery?.split('&')
                ?.firstOrNull { it.startsWith("v=") }?.removePrefix("v=")
            require(id != null && ID.matches(id)) { "no video id in $url" }
            val base = System.getProperty(BASE_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE
            val dir = base.trimEnd('/') + "/" + id + "/"
            if (id.startsWith("live")) {
                return StreamInfo(id, url, StreamType.LIVE_STREAM, emptyList(), emptyList(), emptyList(), dir + "live.m3u8")
            }
            val muxed = listOf("144p", "360p", "720p").map { VideoStream("$dir$it.mp4", MediaFormat.MPEG_4, it, false) }
            val videoOnly = listOf("1080p", "1440p").map { VideoStream("$dir$it.mp4", MediaFormat.MPEG_4, it, true) }
            val audio = listOf(48, 128, 160).map { AudioStream("${dir}audio-$it.m4a", MediaFormat.M4A, it) }
            return StreamInfo(id, url, StreamType.VIDEO_STREAM, muxed, videoOnly, audio, "")
        }
    }
}
