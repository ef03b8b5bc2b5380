/*
 * Events sent by CsgApplicationLifecycle: two for the process, two per activity.
 */
package com.soltavia.csg4.services.applifecycle

enum class CsgLifeCycleEvent {
    APP_BACKGROUNDED,
    APP_FOREGROUNDED,
    ACTIVITY_RESUMED,
    ACTIVITY_PAUSED
}
