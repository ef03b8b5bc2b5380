/*
 * Declares sign-in and sign-up operations that take credentials and a server URL and return
 * nothing.
 */
package com.soltavia.csg4.services.user_api

interface CsgAuthenticator {
    fun signIn(email: String, password: String, serverUrl: String)

    fun signUp(firstName: String, lastName: String, email: String, password: String, serverUrl: String)
}
