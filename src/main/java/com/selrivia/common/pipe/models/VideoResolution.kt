/*
 * The fixed steps whose heights bound the range a StreamSelectionPolicy may pick from.
 */
package com.selrivia.common.pipe.models

/** Video heights in pixels. */
enum class VideoResolution(val height: Int) {
    RES_144P(144),
    RES_240P(240),
    RES_360P(360),
    RES_480P(480),
    RES_720P(720),
    RES_1080P(1080),
    RES_1440P(1440),
    RES_2160P(2160),
}
