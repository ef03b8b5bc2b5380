/*
 * Runs one sign in attempt against the user API and routes its outcome. signIn stores the caller's
 * callback, resets the flags and sends the request with this object as listener. A success code
 * reaches the callback, while every failure goes to the shared user API service through
 * postResponse. The signedIn and cancelled flags are read and written under this object's monitor,
 * which cancelSignIn also holds. Because of that, a response and a cancellation cannot interleave,
 * and a cancel after success does nothing.
 */
package com.prireto.sc3.presenters;

import com.android.volley.RequestQueue;
import com.soltavia.csg4.api.CsgBasicUrlProvider;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.network.CsgConnectionType;
import com.soltavia.csg4.services.network.CsgHttpClientFactory;
import com.soltavia.csg4.services.network.CsgHttpClientFactoryImpl;
import com.soltavia.csg4.services.user_api.UserApiImpl;
import com.prireto.sc3.MainApplication;
import com.prireto.sc3.commons.Consumer;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.webservices.authentication.UserSignInApi;
import com.prireto.sc3.webservices.authentication.UserSignInApiImpl;
import com.prireto.sc3.webservices.user.UserApiResponses;
import com.prireto.sc3.webservices.user.structs.UserAPIResponse;
import com.prireto.sc3.webservices.user.structs.UserAPIUserResponse;

public class UserApiManagerImpl
	implements UserApiManager, UserSignInApi.Listener
{
	/**
	 * Request object of the latest attempt; null until signIn runs, and cancelSignIn reads its
	 * queue.
	 */
	public UserSignInApiImpl signInApi;
	/**
	 * Receives only successful user responses; set by signIn and used by onSignInResponse.
	 */
	public Consumer<UserAPIUserResponse> callback;
	/**
	 * Set on a success code; makes cancelSignIn return early without posting anything.
	 */
	public boolean signedIn;
	/**
	 * Set by cancelSignIn; makes onSignInResponse drop any response that arrives afterwards.
	 */
	public boolean cancelled;

	public UserApiManagerImpl()
	{
		MainApplication.getInstance();
	}

	public void signIn(String username, String password, String serverUrl, String uid, String[] hint, Consumer<UserAPIUserResponse> callback)
	{
		// Save callback until response arrives
		this.callback = callback;

		// Synchronize on `this`
		synchronized (UserApiManagerImpl.this)
		{
			// Resetting both flags keeps an earlier attempt's success or cancellation from
			// affecting this one.
			signedIn = false;
			cancelled = false;
		}

		Logger.log(UserApiManagerImpl.class.getSimpleName(), "[SIGN IN] Sending sign in request");

		// The auth endpoint is derived from serverUrl, the same base used for the queue below.
		String userApiUrl = new CsgBasicUrlProvider(serverUrl).getUser().getAuthUrl();

		// Create a request queue for the API connection
		CsgHttpClientFactory clientFactory = CsgProvider.instance.httpClientFactory();
		// Each attempt builds its own queue for serverUrl with the API connection type, so
		// cancelSignIn cancels requests of the latest attempt only.
		RequestQueue requestQueue = ((CsgHttpClientFactoryImpl) clientFactory).createRequestQueue(serverUrl, CsgConnectionType.API);

		// Create request and listener then sign in
		signInApi = new UserSignInApiImpl(userApiUrl, requestQueue);
		// The listener must be set before signIn so every outcome callback reaches this object.
		signInApi.listener = this;
		// Arguments are passed as hint then uid, which is not the order this method receives them
		// in.
		signInApi.signIn(username, password, hint, uid);
	}

	public void onSignInResponse(UserAPIResponse response)
	{
		UserAPIUserResponse userResponse;

		// Synchronize on `this`
		synchronized (UserApiManagerImpl.this)
		{
			// Don't do anything if user cancelled
			if (cancelled)
			{
				// cancelSignIn has already posted ERROR_LOGIN_CANCELLED, so the late response is
				// dropped: no callback and no second post.
				Logger.log(getClass().getName(), "[SIGN IN] Task completed, but request was cancelled");
				return;
			}

			// Check response type
			if (response instanceof UserAPIUserResponse)
			{
				userResponse = (UserAPIUserResponse)response;
			}
			else
			{
				// Any response that is not a UserAPIUserResponse is ignored with nothing logged,
				// called or posted.
				return;
			}

			switch (userResponse.getCode())
			{
				// Successful response codes
				case SIGN_IN_SUCCESS:
				// Each of the three success codes is handled the same way.
				case SIGN_IN_SUCCESS_NEW_DEVICE:
				case SIGN_IN_SUCCESS_DEVICE_REPLACED:
					// Set under the monitor before the callback, so a cancelSignIn that runs later
					// sees it and returns.
					signedIn = true;
					Logger.log(getClass().getSimpleName(), "[SIGN IN] Successful response, calling callback");
					// Relies on signIn having stored the callback; it runs while this object's
					// monitor is held.
					callback.accept(userResponse);
					break;

				default:
					// Every code not matched above is logged as unknown, then forwarded unchanged;
					// the callback is not called.
					Logger.log(getClass().getSimpleName(), "[SIGN IN] Unknown response code: " + userResponse.getCode());

					// Pass on error by calling UserApiImpl.postResponse()
					((UserApiImpl)CsgProvider
						.instance
						.userApi())
							.postResponse(userResponse.getCode());
					break;
			}
		}
	}

	@Override
	public void onTimeout()
	{
		// Unlike onSignInResponse, this runs without the monitor and does not check cancelled
		// before posting ERROR_TIMEOUT.
		Logger.log(UserApiManagerImpl.class.getSimpleName(), "[SIGN IN] Sign in timed out");

		// Pass on error by calling UserApiImpl.postResponse()
		((UserApiImpl)CsgProvider
			.instance
			.userApi())
				.postResponse(UserApiResponses.Responses.ERROR_TIMEOUT);
	}

	@Override
	public void onConnectionError()
	{
		// Posts ERROR_CONNECTION_ERROR without taking the monitor or checking cancelled.
		Logger.log(UserApiManagerImpl.class.getSimpleName(), "[SIGN IN] Connection error");

		// Pass on error by calling UserApiImpl.postResponse()
		((UserApiImpl)CsgProvider
			.instance
			.userApi())
				.postResponse(UserApiResponses.Responses.ERROR_CONNECTION_ERROR);
	}

	@Override
	public void onUnknownResponse()
	{
		// Posts ERROR_UNKNOWN_RESPONSE; the callback is never called on this path.
		Logger.log(UserApiManagerImpl.class.getSimpleName(), "[SIGN IN] Unknown response");

		// Pass on error by calling UserApiImpl.postResponse()
		((UserApiImpl)CsgProvider
				.instance
				.userApi())
					.postResponse(UserApiResponses.Responses.ERROR_UNKNOWN_RESPONSE);
	}

	@Override
	public void onSslCertificateError(String host, Throwable t)
	{
		// The host and throwable are not used; only ERROR_INVALID_CERTIFICATE is posted.
		Logger.log(UserApiManagerImpl.class.getSimpleName(), "[SIGN IN] SSL Certificate error");

		// Pass on error by calling UserApiImpl.postResponse()
		((UserApiImpl)CsgProvider
				.instance
				.userApi())
					.postResponse(
						UserApiResponses.Responses.ERROR_INVALID_CERTIFICATE
					);
	}

	/**
	 * Stops a current sign in attempt, if any.
	 */
	public synchronized void cancelSignIn()
	{
		// Holding the monitor means a success being handled either finishes first, so this
		// returns, or waits and then sees cancelled.
		if (signedIn)
		{
			// Already successfully signed in, cancellation is too late!
			return;
		}

		// Set before cancelling requests so any response processed afterwards is dropped.
		cancelled = true;

		// Cancel request
		if (signInApi != null)
		{
			// Cancels every request in this attempt's queue tagged "SIGN_IN_REQUEST_TAG"; when
			// signIn never ran, signInApi is null and only the cancellation is posted.
			signInApi.requestQueue.cancelAll("SIGN_IN_REQUEST_TAG");
			Logger.log(UserSignInApiImpl.class.getName(), "[SIGN IN] Cancelled sign in");
		}

		// Report the cancellation
		((UserApiImpl)CsgProvider
				.instance
				.userApi())
					.postResponse(UserApiResponses.Responses.ERROR_LOGIN_CANCELLED);
	}
}
