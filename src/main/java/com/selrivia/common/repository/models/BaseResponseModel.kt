/*
 * Serves as a base for response models and carries two error shapes: error_description, and a
 * status with a msg. isHasErrors checks only the first, while isHasVastErrors needs status to be
 * exactly "error" and a non-empty message.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

open class BaseResponseModel() {
    @SerializedName("error_description")
    var errorDescription: String? = null

    @SerializedName("status")
    var status: String? = null

    @SerializedName("msg")
    var vastErrorMessage: String? = null

    val isHasErrors: Boolean
        get()  = !errorDescription.isNullOrEmpty()

    val isHasVastErrors: Boolean
        get()  = status == "error" && !vastErrorMessage.isNullOrEmpty()

    /**
     * Leaves out the msg field, so that message does not appear in this text.
     */
    override fun toString(): String {
        return "BaseResponseModel{" +
                "status ='" + status + '\'' +
                ", error_description='" + errorDescription + "}"
    }
}
