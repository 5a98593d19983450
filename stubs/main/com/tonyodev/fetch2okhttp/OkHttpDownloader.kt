// Stand-in for the Fetch2 download library (com.tonyodev.fetch2okhttp), which no registry here
// serves: names the OkHttp client that Fetch downloads with.
package com.tonyodev.fetch2okhttp

import okhttp3.OkHttpClient

class OkHttpDownloader(val client: OkHttpClient)
