package com.soltavia.csg4.api

/**
 * Why a send job failed: no connection, or the server refused or failed the request.
 */
enum class CsgJobFailureReason {
    BAD_CONNECTION, SERVER_ERROR
}
