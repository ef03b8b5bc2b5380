/*
 * Tracks whether the whole app process is in the foreground and which activity class last resumed
 * or paused, and passes both kinds of change on to registered listeners. Process start and stop
 * come from ProcessLifecycleOwner and go through updateForeground. Per-activity resume and pause
 * come from the application's activity callbacks. Both paths end in the shared event dispatcher.
 */
package com.soltavia.csg4.services.applifecycle

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.soltavia.csg4.CsgSimpleEventDispatcher
import com.prireto.sc3.MainApplication
import com.prireto.sc3.logging.Logger
import kotlin.reflect.KClass

object CsgApplicationLifecycle: DefaultActivityLifecycleCallback(), LifecycleObserver {

    private val eventDispatcher = CsgSimpleEventDispatcher<CsgLifeCycleEvent>()

    var isForeground = false
    private var currentActivityClass: KClass<out Activity>? = null

    init {
        // Both registrations happen the first time this object is accessed, so nothing is tracked
        // before something uses it.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        MainApplication.instance.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        // Records the class of each resumed activity.
        currentActivityClass = activity::class
        eventDispatcher.dispatch(CsgLifeCycleEvent.ACTIVITY_RESUMED)
    }

    override fun onActivityPaused(activity: Activity) {
        // Pause also overwrites the class, so after the last pause it names the activity the user
        // left; CsgPinLock reads it on APP_BACKGROUNDED.
        currentActivityClass = activity::class
        eventDispatcher.dispatch(CsgLifeCycleEvent.ACTIVITY_PAUSED)
    }

    // Only notifies listeners when the foreground state actually changes
    fun updateForeground(foreground: Boolean) {
        if (foreground == isForeground)
            return

        isForeground = foreground

        Logger.log(CsgApplicationLifecycle::class.java.simpleName, "Application moved to ${if (foreground) "foreground" else "background"}")
        eventDispatcher.dispatch(if (isForeground) CsgLifeCycleEvent.APP_FOREGROUNDED else CsgLifeCycleEvent.APP_BACKGROUNDED)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() = updateForeground(true)

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() = updateForeground(false)

    fun addLifeCycleListener(listener: (CsgLifeCycleEvent) -> Unit) {
        eventDispatcher.addListener(listener)
    }

    fun getCurrentActivityClass(): KClass<out Activity>? = currentActivityClass
}
