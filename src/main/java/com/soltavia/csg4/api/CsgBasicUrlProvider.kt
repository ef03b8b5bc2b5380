/*
 * Builds user-service endpoint URLs by joining strings onto apiUrl, so each URL is only
 * well-formed when apiUrl ends with "/".
 */
package com.soltavia.csg4.api

open class CsgBasicUrlProvider(val apiUrl: String) {

    val user = User("${apiUrl}user/v3/")

    inner class User(val userBaseUrl: String) {
        val authUrl = "${userBaseUrl}auth/"
        val profileUrl = "${userBaseUrl}profile/"
        val resetUrl = "${userBaseUrl}reset/"
        val verifyUrl = "${userBaseUrl}verified/"
        val resendVerifyUrl = "${userBaseUrl}resend_verified/"
        val signUpUrl = "${userBaseUrl}signup/"
    }
}
