package com.soltavia.csg4.services.application

/**
 * Application-specific notification types
 */
enum class CsgDeviceNotification {

    /** The license has been revoked */
    REVOKED_LICENSE,
    /** A device wipe has been ordered */
    DEVICE_WIPE,
    /** Signed in with an account on another device */
    NEW_DEVICE_SIGNIN,
    /** The device has been marked inactive */
    DEVICE_INACTIVE,
    /** The device has been completely removed */
    DEVICE_REMOVED

}
