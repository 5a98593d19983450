@file:JvmName("MediaKt")

package com.selrivia.common.repository.models

import com.selrivia.common.pipe.models.StreamSelectionPolicy
import com.selrivia.common.pipe.models.VideoQuality
import com.selrivia.common.pipe.models.VideoResolution
import com.selrivia.common.repository.config.RootConfig

/**
 * Returns a new policy on each call, with the same settings every time.
 */
fun getDesiredVideoResolution(forDownload: Boolean): StreamSelectionPolicy = StreamSelectionPolicy(true, VideoResolution.RES_1080P, VideoResolution.RES_144P, VideoQuality.BEST_QUALITY)

/**
 * IPTV, YouTube and web content are never cached.
 */
fun mediaIsCashable(media: Media): Boolean =
    !media.contentType.endsWith("iptv") &&
        !media.contentType.startsWith("youtube") &&
        !media.contentType.startsWith("web")

/**
 * Counts media that still need caching: cacheable and not yet cached. An empty list gives 0.
 */
fun countCachableMedia(list: List<Media>, config: RootConfig): Int =
    list.count { media ->
        val isCashable = mediaIsCashable(media)
        val isCached = config.profile.mediaIsCached(media)
        isCashable && !isCached
    }
