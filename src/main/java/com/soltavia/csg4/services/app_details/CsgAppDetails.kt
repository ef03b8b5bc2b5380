package com.soltavia.csg4.services.app_details

/**
 * Declares no members, so callers cast to CsgAppDetailsImpl to read the details.
 */
interface CsgAppDetails
