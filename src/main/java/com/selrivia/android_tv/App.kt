package com.selrivia.android_tv

import android.app.Application
import androidx.work.Configuration
import com.appsflyer.AppsFlyerLib
import com.google.firebase.FirebaseApp
import com.selrivia.common.repository.RepositoryImpl

/**
 * Where log lines go besides logcat.
 */
enum class LOG_TYPE {
    FILE
}

/**
 * The Application: starts Firebase and WorkManager's configuration, then the process's one
 * repository.
 */
open class App : Application(), Configuration.Provider {

    lateinit var repository: RepositoryImpl

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        repository = RepositoryImpl(this)
    }

    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().build()

    companion object {
        val appsFlyerInstance: AppsFlyerLib
            get() = AppsFlyerLib.getInstance()
    }
}
