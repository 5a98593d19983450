/*
 * Holds one server profile: base path, name, API, WebSocket and Sentry URLs.
 */
package com.selrivia.common.repository.config

data class Branch(val baseServPath: String, val name: String, val apiUrl: String, val wsUrl: String, val sentryUrl: String)
