package com.soltavia.csg4.modules.splash

import com.prireto.sc3.MainApplication
import com.soltavia.csg4.modules.onboarding.CsgGetStartedActivity
import com.soltavia.csg4.utils.CsgApplicationController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CsgStartupActivityTest {

    @Test
    fun startsTheAppAndOpensOnboardingWhenNotRegistered() {
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        assertTrue(GlobalContext.get().koin.get<CsgApplicationController>().applicationStarted)

        val activity = Robolectric.buildActivity(CsgStartupActivity::class.java).setup().get()

        assertEquals(CsgGetStartedActivity::class.java.name,
                shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
