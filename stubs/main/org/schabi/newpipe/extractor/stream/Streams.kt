// Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor.stream), which no
// registry here serves: the playable streams a StreamInfo lists.
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.MediaFormat

abstract class Stream(val url: String, val format: MediaFormat)

/** resolution is like "720p"; a video-only stream needs a separate audio stream. */
class VideoStream(url: String, format: MediaFormat, val resolution: String, val isVideoOnly: Boolean) :
    Stream(url, format) {
    override fun toString() = "VideoStream($resolution, videoOnly=$isVideoOnly, $url)"
}

/** averageBitrate is in kbit/s. */
class AudioStream(url: String, format: MediaFormat, val averageBitrate: Int) : Stream(url, format) {
    override fun toString() = "AudioStream($averageBitrate kbit/s, $url)"
}

enum class StreamType { VIDEO_STREAM, LIVE_STREAM }
