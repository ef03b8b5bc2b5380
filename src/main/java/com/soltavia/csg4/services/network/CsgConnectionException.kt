package com.soltavia.csg4.services.network

/**
 * A request failed because the server could not be reached (no connection, unknown host, timeout).
 */
class CsgConnectionException : Exception()
