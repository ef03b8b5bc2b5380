package com.soltavia.csg4.services.call.stats

/**
 * Thrown when the VStats call session refuses an entry.
 */
class FedVStatsFailedEntryException : Exception("VStats did not accept the entry")
