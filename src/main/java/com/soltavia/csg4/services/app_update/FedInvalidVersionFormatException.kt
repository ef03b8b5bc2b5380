/*
 * Exception carrying the rejected versionName; the fetcher catches it, logs it and returns null.
 */
package com.soltavia.csg4.services.app_update

class FedInvalidVersionFormatException(val versionName: String) : Exception()
