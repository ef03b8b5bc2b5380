package com.soltavia.csg4.services.attachment

/**
 * Declares no members, so callers cast to the implementation, as the export command does.
 */
interface CsgAttachmentService
