package com.soltavia.csg4.services.setting

/**
 * This interface declares no members, so callers use the implementation's own methods.
 */
interface CsgSettingService
