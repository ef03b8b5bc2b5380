/*
 * An exception carrying only the message its thrower gives.
 */
package com.soltavia.csg4.services.messaging.exception

class CsgContactDoesNotExistsException(message: String) : Exception(message)
