/*
 * Lists the categories that Media.type derives from a content type string.
 */
package com.selrivia.common.repository.models

enum class MediaContentType {
    MEDIA_CONTENT_VIDEO,
    MEDIA_CONTENT_IMAGE,
    MEDIA_CONTENT_WIDGET,
    MEDIA_CONTENT_ANY,
    MEDIA_CONTENT_YOUTUBE,
    MEDIA_CONTENT_YOUTUBE_STREAM,
    MEDIA_CONTENT_YOUTUBE_CHANEL,
    WEB_VIEW,
    ;
}
