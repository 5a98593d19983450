/*
 * Task arguments carrying one playlist id, which Gson writes as playlist_id.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class PlaylistArguments(@SerializedName("playlist_id") val playlistId: Long): TaskArguments()
