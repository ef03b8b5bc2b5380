package com.soltavia.csg4.services.call

sealed class CsgStartCallResponse {
    class Success(val call: CsgCall) : CsgStartCallResponse()
    class Error(val message: String) : CsgStartCallResponse()
}
