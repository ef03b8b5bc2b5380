/*
 * Declares the push service, whose one member is enablePush().
 */
package com.soltavia.csg4.services.push

interface CsgPushService {
    fun enablePush()
}
