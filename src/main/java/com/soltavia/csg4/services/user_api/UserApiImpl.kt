/*
 * Gives user API results to listeners through three separate dispatchers: sign-up events,
 * responses and general responses. Each post method sends its value straight to its own
 * dispatcher, without filtering or changing it. resetPassword builds a reset request for an
 * account, queues it on the API queue for the given URL, and returns at once. This class does not
 * deliver that request's result itself.
 */
package com.soltavia.csg4.services.user_api

import com.soltavia.csg4.CsgSimpleEventDispatcher
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.network.CsgConnectionType
import com.soltavia.csg4.services.network.CsgHttpClientFactoryImpl
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.webservices.user.UserAPI
import com.prireto.sc3.webservices.user.UserApiResponses
import com.prireto.sc3.webservices.user.requests.UserAPIRequestSendResetPassword
import com.prireto.sc3.webservices.user.structs.UserAPIResetPassword
import com.prireto.sc3.webservices.user.structs.UserAPISignUpResponse

class UserApiImpl: CsgUserApi {

    /**
     * The dispatchers are public vals, so listeners subscribe on them directly.
     */
    val responseDispatcher: CsgSimpleEventDispatcher<UserApiResponses.Responses> =
        CsgSimpleEventDispatcher()

    val signUpDispatcher: CsgSimpleEventDispatcher<SignUpResponseEvent> =
        CsgSimpleEventDispatcher()

    val generalDispatcher: CsgSimpleEventDispatcher<UserApiResponses.Responses> =
        CsgSimpleEventDispatcher()

    fun postSignUpResponse(response: SignUpResponseEvent)
    {
        signUpDispatcher.dispatch(response)
    }

    fun postResponse(response: UserApiResponses.Responses)
    {
        responseDispatcher.dispatch(response)
    }

    fun postGeneralResponse(response: UserApiResponses.Responses)
    {
        generalDispatcher.dispatch(response)
    }

    /**
     * apiUrl may be null and is passed unchanged to both the request and the queue factory. The
     * method returns once the request is queued, before any response.
     */
    fun resetPassword(
        account: String,
        apiUrl: String
    ) {
        Logger.log(
            UserApiImpl::class.java.simpleName,
            "[RESET PASS] Reset pass started"
        )

        val resetPassword =
            UserAPIResetPassword(
                account
            )

        // The request and its queue both use apiUrl, so the reset goes to the same server it was
        // built for.
        val requestResetPassword =
            UserAPIRequestSendResetPassword(
                resetPassword,
                apiUrl
            )
        (CsgProvider.instance.httpClientFactory() as CsgHttpClientFactoryImpl).createRequestQueue(apiUrl, CsgConnectionType.API)
            .add(requestResetPassword.apiRequest)
        // The start log used this class's name as its tag, but this one uses UserAPI.
        Logger.log(
            UserAPI::class.java.simpleName,
            "[RESET PASS] Reset pass request added to queue"
        )
    }

    /**
     * signUpResponse is nullable, so an event can carry a response code with no sign-up body.
     */
    data class SignUpResponseEvent(
        val signUpResponse: UserAPISignUpResponse?,
        val responseCode: UserApiResponses.Responses
    )
}
