/*
 * Lists the stages the app moves through, from start-up to termination.
 */
package com.selrivia.common

enum class AppState {
    INIT,
    LOADED,
    CONNECTED,
    VENUE_DASHBOARD,
    DEMO_CONTENT_PREPARATION,
    DEMO_CONTENT_PLAYER,
    YOUTUBE_CONTENT_PLAYER,
    PROD_CONTENT_PLAYER,
    TERMINATING
}
