/*
 * Holds the optional "version" string from a JSON response; it is null by default.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

class VersionResponseModel {
    @SerializedName("version")
    var version: String? = null
}
