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
         * Input is uppercased first, so "get_log" matches GET_LOG; unknown names give null.
         */
        fun byName(name:String)=TaskType.values().firstOrNull { it.name == name.uppercase() }
    }
}
