package com.soltavia.csg4.services.messaging

/**
 * Declares no members, so the bridge casts injected instances to CsgMessagingServiceImpl.
 */
interface CsgMessagingService
