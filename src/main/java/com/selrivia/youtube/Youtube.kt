package com.selrivia.youtube

private val ADDRESS = Regex("^(?:[a-z][a-z0-9+.-]*://)?([^/?#]*)([^?#]*)(?:\\?([^#]*))?", RegexOption.IGNORE_CASE)
private val VIDEO_ID = Regex("[A-Za-z0-9_-]+")
private val ID_PATH_PREFIXES = setOf("embed", "live", "shorts", "v", "e")

/**
 * The video id in a YouTube address: youtube.com/watch?v=ID (other parameters around it),
 * youtu.be/ID, youtube.com/embed/ID, /live/ID, /shorts/ID or /v/ID, on youtube.com, any of its
 * subdomains (www., m., music.) or youtube-nocookie.com, with or without a scheme.
 *
 * @throws IllegalArgumentException when the address is not a YouTube one or holds no id
 */
fun String.getYoutubeVideoId(): String {
    val match = ADDRESS.find(trim()) ?: throw IllegalArgumentException("not an address: $this")
    val host = match.groupValues[1].substringAfterLast('@').substringBefore(':').lowercase()
    val segments = match.groupValues[2].split('/').filter { it.isNotEmpty() }
    val query = match.groupValues[3]
    val id = when {
        host == "youtu.be" || host == "www.youtu.be" -> segments.firstOrNull()
        isYoutubeHost(host) -> when {
            segments.firstOrNull() == "watch" ->
                query.split('&').firstOrNull { it.startsWith("v=") }?.removePrefix("v=")
            segments.size >= 2 && segments[0] in ID_PATH_PREFIXES -> segments[1]
            else -> null
        }
        else -> throw IllegalArgumentException("not a YouTube address: $this")
    }
    if (id == null || !VIDEO_ID.matches(id)) throw IllegalArgumentException("no YouTube video id in: $this")
    return id
}

private fun isYoutubeHost(host: String) =
    host == "youtube.com" || host.endsWith(".youtube.com") ||
        host == "youtube-nocookie.com" || host.endsWith(".youtube-nocookie.com")
