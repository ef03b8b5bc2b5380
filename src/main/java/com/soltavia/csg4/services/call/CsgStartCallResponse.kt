/*
 * Result of starting a call: the new call, or an error message.
 */
package com.soltavia.csg4.services.call

sealed class CsgStartCallResponse {
    class Success(val call: CsgCall) : CsgStartCallResponse()
    class Error(@JvmField val message: String) : CsgStartCallResponse()
}
