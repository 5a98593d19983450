// Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor), which no registry
// here serves: the container formats of the stand-in's streams.
package org.schabi.newpipe.extractor

enum class MediaFormat(val suffix: String, val mimeType: String) {
    MPEG_4("mp4", "video/mp4"),
    M4A("m4a", "audio/mp4"),
}
