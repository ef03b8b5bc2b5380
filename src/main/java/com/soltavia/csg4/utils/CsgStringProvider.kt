package com.soltavia.csg4.utils

/**
 * Declares no members; getString exists only on CsgStringProviderImpl.
 */
interface CsgStringProvider
