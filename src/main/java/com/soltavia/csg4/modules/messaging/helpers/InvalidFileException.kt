/*
 * Signals a rejected image in processUris, which catches it and counts a failure.
 */
package com.soltavia.csg4.modules.messaging.helpers

class InvalidFileException(message: String) : Exception(message)
