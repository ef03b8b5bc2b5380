package com.prireto.sc3.modules.group_profile.service

/**
 * Marker type with no members; the implementation's functions are reachable only through the
 * concrete class.
 */
interface CsgGroupService
