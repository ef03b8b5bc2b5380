package com.soltavia.csg4.storage

/**
 * Keys of the settings kept on the device for every account.
 */
enum class GlobalKey {
    API_URL,
    USERNAME,
    IS_REGISTER_COMPLETE,
    STARTING_APP,
    CRASH_REPORT_ENABLED_FOR_USER,
    LICENSE_EXPIRED,
    SIGNED_ANOTHER_DEVICE,
    PUSH_TOKEN,
    PROFILE_PICTURES_MIGRATION_COMPLETE
}
