package com.soltavia.csg4.api.vault

/**
 * How a vault download ended: the file is written, the vault no longer holds it, or it failed.
 */
enum class CsgVaultDownloadResult {
    OK, EXPIRED, FAILED
}
