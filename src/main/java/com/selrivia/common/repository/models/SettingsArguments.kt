/*
 * Holds a settings payload that Gson fills from the JSON keys named in each @SerializedName. It is
 * a TaskArguments subtype and carries nested SnifferAttributes and SSPAttributes objects. The raw
 * orientation string is stored as received. It becomes an OrientType only when getOrientation is
 * called, which compares it against the top-level key constants.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

/**
 * Only PORTRAIT_STR_KEY is checked by getOrientation, so this value, like any other string that
 * does not match, falls through to LANDSCAPE.
 */
val LANDSCAPE_STR_KEY: String = "normal"
val PORTRAIT_STR_KEY: String = "right"

data class SettingsArguments(
        @SerializedName("ad_platforms") val adPlatforms: ArrayList<String>,
        @SerializedName("ad_request_timeout") val adRequestTimeout: Long,
        @SerializedName("animation") val animation: String,
        @SerializedName("audience_human_batch_url") val audienceHumanBatchUrl: String,
        @SerializedName("audience_human_url") val audienceHumanUrl: String,
        @SerializedName("audience_machine_batch_interval") val audienceMachineBatchInterval: Long,
        @SerializedName("audience_machine_batch_url") val audienceMachineBatchUrl: String,
        @SerializedName("audience_machine_url") val audienceMachineUrl: String,
        @SerializedName("blacklist_interval") val blacklistInterval: Long,
        @SerializedName("display_off_after_work") val displayOffAfterWork: Boolean,
        @SerializedName("dmp") val dmp: String,
        @SerializedName("id") val id: Long,
        @SerializedName("identifier") val identifier: String,
        @SerializedName("log_level") val logLevel: String,
        @SerializedName("mac_address_timeout") val macAddressTimeout: Long,
        @SerializedName("ontime_point") val onTimePoint: String,
        @SerializedName("ontime_token") val onTimeToken: String,
        @SerializedName("orientation") val orientation: String,
        @SerializedName("queue_pull_interval") val queuePullInterval: Double,
        @SerializedName("sniffer") val sniffer: SnifferAttributes,
        @SerializedName("ssp") val ssp: SSPAttributes,
        @SerializedName("timezone") val timezone: String,
        @SerializedName("volume") val volume: Int,
        @SerializedName("wamid") val wamid: String,
        @SerializedName("work_days") val workDays: ArrayList<String>,
        @SerializedName("work_time_start") val workTimeStart: String,
        @SerializedName("work_time_end") val workTimeEnd: String
) : TaskArguments() {

    // Uses a case-sensitive equality test, so "right" gives PORTRAIT while "Right" or "normal"
    // gives LANDSCAPE.
    fun getOrientation(): OrientType {
        if (orientation == PORTRAIT_STR_KEY) {
            return OrientType.PORTRAIT
        }
        // This is the default for every orientation value other than the exact portrait key, so an
        // unexpected value still maps to a type instead of failing.
        return OrientType.LANDSCAPE
    }
}
