/*
 * Defines the playlist model that Gson maps, plus three top-level fake playlists built from fake
 * media items. Each fake is a property with a custom getter, so every read builds a fresh
 * ArrayList and a new PlayList, and changes to one result never reach the next read. All three
 * fakes share the same id, name, state and timestamp strings and differ only in their media lists.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName
import com.selrivia.common.repository.models.fake.fakeExoIptvMediaHttp
import com.selrivia.common.repository.models.fake.fakeExoMedia
import com.selrivia.common.repository.models.fake.fakeExoMedia3
import com.selrivia.common.repository.models.fake.fakeExoMedia4
import com.selrivia.common.repository.models.fake.fakeImage3
import com.selrivia.common.repository.models.fake.fakeImage4
import com.selrivia.common.repository.models.fake.fakeWeb
import com.selrivia.common.repository.models.fake.fakeYouMedia5
import com.selrivia.common.repository.models.fake.fakeYouMedia6
import com.selrivia.common.repository.models.fake.fakeYouMedia7
import com.selrivia.common.repository.models.fake.fakeYouMedia8
import com.selrivia.common.repository.models.fake.fakeYouMedia9
import com.selrivia.common.repository.models.fake.fakeYouMediaChanel
import java.util.ArrayList



/**
 * createdAt and updatedAt may be null, while media is a mutable ArrayList stored as passed in.
 */
data class PlayList(
    @SerializedName("created_at")
    val createdAt: String?,
    @SerializedName("id")
    val id: Int,
    @SerializedName("media")
    val media: ArrayList<Media>,
    @SerializedName("name")
    val name: String,
    @SerializedName("state")
    val state: String,
    @SerializedName("updated_at")
    val updatedAt: String?
)

val fakeWebPlaylist: PlayList
    get() {
        // Three entries, kept in this order: fakeWeb, fakeImage3, fakeExoMedia.
        val list: ArrayList<Media> = arrayListOf(
            fakeWeb,
            fakeImage3,
            fakeExoMedia
        )
        // Positional arguments fill createdAt, id, media, name, state and updatedAt in declaration
        // order.
        return PlayList("12.09.2021", 100011, list, "fake playlist", "state", "12.09.2021")
    }

val fakeHttpPlaylist: PlayList
    get() {
        // Two entries: fakeImage3 first, then fakeExoIptvMediaHttp.
        val list: ArrayList<Media> = arrayListOf(
            fakeImage3,
            fakeExoIptvMediaHttp
        )
        return PlayList("12.09.2021", 100011, list, "fake playlist", "state", "12.09.2021")
    }

val fakePlaylist: PlayList
    get() {
        // There are 28 entries and duplicates are kept as separate positions, so
        // fakeYouMediaChanel appears eight times.
        val list: ArrayList<Media> = arrayListOf(
            fakeExoMedia3,
            fakeImage3,

            fakeImage4,

            fakeYouMediaChanel,
            fakeYouMedia6,

            fakeExoMedia,
            fakeYouMediaChanel,
            fakeYouMediaChanel,
            fakeYouMediaChanel,
            fakeImage4,

            fakeImage3,

            fakeYouMedia5,
            fakeYouMediaChanel,
            fakeImage3,
            fakeYouMedia6,
            fakeYouMediaChanel,
            fakeExoMedia4,
            fakeImage4,

            fakeExoMedia4,
            fakeExoMedia4,
            fakeYouMediaChanel,
            fakeImage3,
            fakeYouMedia7,
            fakeYouMedia6,
            fakeYouMedia9,
            fakeYouMedia5,
            fakeYouMediaChanel,
            fakeYouMedia8
        )
        return PlayList("12.09.2021", 100011, list, "fake playlist", "state", "12.09.2021")
    }
