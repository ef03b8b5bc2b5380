package com.soltavia.csg4.modules.splash

import org.robolectric.RuntimeEnvironment
import com.prireto.sc3.MainApplication
import com.soltavia.csg4.modules.onboarding.CsgGetStartedActivity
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
        assertTrue(KoinContextHandler.get().get<CsgApplicationController>().applicationStarted)

        val activity = Robolectric.buildActivity(CsgStartupActivity::class.java).setup().get()

        assertEquals(CsgGetStartedActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
