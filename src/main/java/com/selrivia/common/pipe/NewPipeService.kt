package com.selrivia.common.pipe

import org.schabi.newpipe.extractor.stream.StreamInfo

/** Looks up YouTube videos through the NewPipe extractor. */
object NewPipeService {
    private const val WATCH_URL = "https://www.youtube.com/watch?v="

    /** The shared instance. */
    @JvmStatic
    fun get(): NewPipeService = this

    /** Streams of the video with this id; throws when the extractor cannot answer. */
    fun getStreamInfoByVideoId(id: String): StreamInfo = StreamInfo.getInfo(WATCH_URL + id)
}
