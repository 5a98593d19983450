/*
 * Module name and version mapped by Gson, each defaulting to a fixed string.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class ModuleDetails(@SerializedName("name") val name: String = "app",
                         @SerializedName("version") val version: String = "2.1.13")
