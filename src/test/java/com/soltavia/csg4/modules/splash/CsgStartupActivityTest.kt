/*
 * Checks how the startup screen routes when no account is registered. Built directly, it starts
 * onboarding and finishes. A screen that needs registration restarts the app instead. The second
 * test installs a JVM security manager that turns the process exit into an exception absorbed by
 * runCatching, and removes it before reading the restart intent.
 */
package com.soltavia.csg4.modules.splash

import org.robolectric.RuntimeEnvironment
import com.prireto.sc3.MainApplication
import com.soltavia.csg4.modules.onboarding.CsgGetStartedActivity
import com.soltavia.csg4.modules.settings.CsgSettingsActivity
import java.security.Permission
import com.soltavia.csg4.utils.CsgApplicationController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CsgStartupActivityTest {

    @Test
    fun startedAppOpensOnboardingWhenNotRegistered() {
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        // Both checks require the app to be started before any activity is built.
        assertTrue(KoinContextHandler.get().get<CsgApplicationController>().applicationStarted)

        val activity = Robolectric.buildActivity(CsgStartupActivity::class.java).setup().get()

        assertEquals(CsgGetStartedActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun screenNeedingRegistrationRestartsTheAppWhenNotRegistered() {
        // The restart ends the process: its exit is stopped here.
        System.setSecurityManager(object : SecurityManager() {
            // checkPermission is left empty so that the manager blocks only System.exit, which
            // then throws with its status.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        runCatching { Robolectric.buildActivity(CsgSettingsActivity::class.java).setup() }
        // The manager is cleared right after the build, whatever it threw, so later code runs
        // without it.
        System.setSecurityManager(null)
        // The restart intent is read from the application's shadow, not from the settings
        // activity's.
        val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(CsgStartupActivity::class.java.name, restart.component!!.className)
    }
}
