package com.selrivia.android_tv.common

/**
 * Screen changes the activity carries out for the view model's states and the fragments.
 */
interface LiveAppNavigator {
    fun navigateDashboard()
    fun navigateDemoPlayer()
    fun navigateProdPlayer()
    fun dashboardIsShown()
    fun playerIsShown()
}
