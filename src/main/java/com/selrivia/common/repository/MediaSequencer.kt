/*
 * Navigation over a media rotation: next moves a shared cursor, while peeks and lookups leave it
 * unchanged.
 */
package com.selrivia.common.repository

import com.selrivia.common.repository.models.Media
import com.selrivia.common.repository.models.MediaContentType

interface MediaSequencer {
    fun hasIPTV() : Boolean
    fun getById(mediaId: Long) : Media?
    fun indexOf(media: Media?) : Int
    fun next() : Media?
    fun peekPrevTo(media: Media, type: MediaContentType = MediaContentType.MEDIA_CONTENT_ANY) : Media?
    fun peekNextTo(media: Media) : Media?
}
