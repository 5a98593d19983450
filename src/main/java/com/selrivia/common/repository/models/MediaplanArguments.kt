/*
 * Task arguments carrying one mediaplan id, which Gson writes as mediaplan_id.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class MediaplanArguments(@SerializedName("mediaplan_id") val mediaplanId: Long): TaskArguments()
