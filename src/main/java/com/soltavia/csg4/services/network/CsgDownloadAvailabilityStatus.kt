package com.soltavia.csg4.services.network

/**
 * Whether an attachment can be downloaded now, or the first check that stops it.
 */
enum class CsgDownloadAvailabilityStatus {
    AVAILABLE,
    NOT_AVAILABLE_CONNECTION,
    NOT_AVAILABLE_MANAGER_DISABLED,
    NOT_AVAILABLE_NO_FILE_SIZE,
    NOT_AVAILABLE_NO_MEMORY,
    NOT_AVAILABLE_EMPTY_URI,
    NOT_AVAILABLE_INVALID_SCHEME
}
