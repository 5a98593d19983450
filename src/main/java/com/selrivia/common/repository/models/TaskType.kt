package com.selrivia.common.repository.models

enum class TaskType{
    SIGNUP_COMPLETE,
    UPDATE_MEDIAPLAN,
    UPDATE_PLAYLIST,
    UPDATE_SETTINGS,
    GET_LOG,
    UNREGISTER;
    companion object{
        /**
         * Input is uppercased first, so "get_log" matches GET_LOG; unknown names make valueOf
         * throw IllegalArgumentException.
         */
        fun byName(name:String)=TaskType.valueOf(name.uppercase())
    }
}
