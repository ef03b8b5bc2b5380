package com.prireto.sc3

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.work.Configuration
import com.soltavia.csg4.services.applicationModule
import com.soltavia.csg4.services.applifecycle.DefaultActivityLifecycleCallback
import com.soltavia.csg4.utils.CsgApplicationUtils
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.startKoin

/**
 * The application: starts Koin with the application module, then the app's services, and keeps
 * the activity that is in front. Each activity created is checked for registration and gets the
 * screenshot protection. WorkManager (the push worker) starts on its first use, with the default
 * configuration.
 */
class MainApplication : Application(), Configuration.Provider {

    companion object {
        @JvmStatic
        lateinit var instance: MainApplication
            private set

        @JvmStatic
        var currentActivity: Activity? = null
            private set

        @JvmStatic
        fun getContext(): Context = instance.applicationContext
    }

    override fun onCreate() {
        super.onCreate()
        // Set first: services built below read the context in their constructors.
        instance = this
        registerActivityLifecycleCallbacks(object : DefaultActivityLifecycleCallback() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                CsgApplicationUtils.ensureRegisteredForActivity(activity)
                CsgApplicationUtils.applyScreenshotProtection(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                if (currentActivity == activity) currentActivity = null
            }
        })
        // Once per process: the services below outlive an Application instance.
        KoinContextHandler.getOrNull() ?: startKoin {
            androidContext(this@MainApplication)
            modules(applicationModule)
        }
        CsgApplicationUtils.startApplication()
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
