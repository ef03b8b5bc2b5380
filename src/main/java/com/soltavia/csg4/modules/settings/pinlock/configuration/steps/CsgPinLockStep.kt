/*
 * Lists the four pin lock step modes, each mapped to its own presenter.
 */
package com.soltavia.csg4.modules.settings.pinlock.configuration.steps

enum class CsgPinLockStep
{
    CHECK_CURRENT_CODE,
    TYPE_NEW_CODE,
    CHECK_NEW_CODE,
    KILL_CODE
}
