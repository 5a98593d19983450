package com.selrivia.common.repository

const val DEF_DASHBOARD_NAME : String = "dashboard.json"

/**
 * 3 * 60 * 60 * 1000 = 10,800,000 ms.
 */
const val REFRESH_YOUTUBE_TIME = 60 * 3 * 60 * 1000L // 3 hours
