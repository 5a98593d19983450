/*
 * Builds fixed Media values through one helper that fills every field the same way except id,
 * content type, url, name and duration. Each value has no local path, a 1920 by 1080 size, zero
 * file size and an empty digest. Its file name is the url's last path segment, so an address
 * ending in video.mp4 gives fileName video.mp4.
 */
package com.selrivia.common.repository.models.fake

import com.selrivia.common.repository.models.Media

/**
 * Fixed media for trying the player without a server: images, videos, an IPTV channel, a web page
 * and YouTube videos, streams and a channel.
 */
private fun fakeMedia(id: Long, contentType: String, url: String, name: String, duration: Double = 10.0) = Media(
    badge = null,
    contentType = contentType,
    description = name,
    digest = "",
    downloadUrl = url,
    duration = duration,
    fileName = url.substringAfterLast('/'),
    fileSize = 0,
    finishedAt = null,
    height = 1080,
    id = id,
    length = duration,
    localPath = null,
    name = name,
    previewUrl = null,
    startedAt = null,
    tags = arrayListOf(),
    title = name,
    thumbnailUrl = null,
    mediaType = "media",
    url = url,
    width = 1920,
    originalId = id
)

/**
 * Images keep the default duration of 10 seconds, and length always equals duration.
 */
val fakeImage3 = fakeMedia(3, "image/jpeg", "https://cdn.example.invalid/media/image3.jpg", "image 3")
val fakeImage4 = fakeMedia(4, "image/png", "https://cdn.example.invalid/media/image4.png", "image 4")
/**
 * The videos carry their own durations of 30, 20 and 15 seconds.
 */
val fakeExoMedia = fakeMedia(10, "video/mp4", "https://cdn.example.invalid/media/video.mp4", "video", 30.0)
val fakeExoMedia3 = fakeMedia(13, "video/mp4", "https://cdn.example.invalid/media/video3.mp4", "video 3", 20.0)
val fakeExoMedia4 = fakeMedia(14, "video/mp4", "https://cdn.example.invalid/media/video4.mp4", "video 4", 15.0)
/**
 * An HLS playlist reached over plain http, given 60 seconds.
 */
val fakeExoIptvMediaHttp = fakeMedia(20, "video/iptv", "http://iptv.example.invalid/channel/index.m3u8", "iptv channel", 60.0)
val fakeWeb = fakeMedia(30, "web/page", "https://www.example.invalid/", "web page", 30.0)
/**
 * YouTube videos in the watch, short-link and embed address forms, each 60 seconds long.
 */
val fakeYouMedia2 = fakeMedia(1, "youtube/video", "https://www.youtube.com/watch?v=fakeVideo02", "youtube 2", 60.0)
val fakeYouMedia5 = fakeMedia(45, "youtube/video", "https://www.youtube.com/watch?v=fakeVideo05", "youtube 5", 60.0)
val fakeYouMedia6 = fakeMedia(46, "youtube/video", "https://youtu.be/fakeVideo06", "youtube 6", 60.0)
/**
 * Live entries use the youtube/stream content type and 120 seconds; one is reached through a
 * /live/ path and one is a channel.
 */
val fakeYouMedia7 = fakeMedia(47, "youtube/stream", "https://www.youtube.com/watch?v=liveVideo07", "youtube stream 7", 120.0)
val fakeYouMedia8 = fakeMedia(48, "youtube/video", "https://www.youtube.com/embed/fakeVideo08", "youtube 8", 60.0)
val fakeYouMedia9 = fakeMedia(49, "youtube/stream", "https://www.youtube.com/live/liveVideo09", "youtube stream 9", 120.0)
val fakeYouMediaChanel = fakeMedia(50, "youtube/stream", "https://www.youtube.com/watch?v=liveChannel1", "youtube channel", 120.0)
