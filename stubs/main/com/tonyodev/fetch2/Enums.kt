// Stand-in for the Fetch2 download library (com.tonyodev.fetch2), which no registry here serves:
// the request priority, network type and error codes.
package com.tonyodev.fetch2

/** Queued downloads start in priority order (HIGH first), first come first served within one. */
enum class Priority { LOW, NORMAL, HIGH }

/** Recorded on the request; this stand-in downloads over whatever network there is. */
enum class NetworkType { GLOBAL_OFF, ALL, WIFI_ONLY, UNMETERED }

enum class Error {
    NONE,
    UNKNOWN,
    /** The server answered with a status outside 2xx (other than 404). */
    REQUEST_NOT_SUCCESSFUL,
    HTTP_NOT_FOUND,
    CONNECTION_TIMED_OUT,
    UNKNOWN_HOST,
    /** The URL is not an http(s) address. */
    INVALID_URL,
    /** Hash check on, and the file's md5 differs from the request's content-md5 header. */
    INVALID_CONTENT_HASH,
    /** The target file or its folder could not be written. */
    FILE_NOT_CREATED,
    /** A download into the same file is already queued or running. */
    REQUEST_WITH_FILE_PATH_ALREADY_EXIST,
}
