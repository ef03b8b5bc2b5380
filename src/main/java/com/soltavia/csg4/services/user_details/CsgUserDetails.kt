package com.soltavia.csg4.services.user_details

/**
 * Declares no members, so any class can implement it without providing methods.
 */
interface CsgUserDetails
