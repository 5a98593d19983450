/*
 * Builds the view model the activity asks for over the shared repository. Only LiveViewModel, or a
 * supertype of it, can be requested.
 */
package com.selrivia.android_tv.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selrivia.common.repository.Repository

/**
 * Creates the LiveViewModel over the app's repository.
 */
class LiveViewModelFactory(private val repository: Repository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(LiveViewModel::class.java)) {
            // The unchecked cast holds because the test above shows T is LiveViewModel or one of
            // its supertypes.
            return LiveViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
