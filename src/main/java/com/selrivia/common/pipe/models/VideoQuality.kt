package com.selrivia.common.pipe.models

/** Which end of the allowed resolution range a StreamSelectionPolicy picks. */
enum class VideoQuality {
    /** the highest resolution allowed */
    BEST_QUALITY,
    /** the lowest resolution allowed */
    WORST_QUALITY,
}
