/*
 * Package-level constants: two session stats values, both 50, and a timeline type string.
 */
package com.selrivia.common.repository.models

const val MAX_APP_SESSION_STATS = 50
const val MAX_CONTENT_SESSION_STATS = 50

const val DEF_TIMELINE_TYPE = "timeline"
