/*
 * Sends a sign-in as a JSON POST on a Volley queue and routes the outcome to a single listener.
 * signIn builds the inner UserApiRequest, whose Volley request has that wrapper as both its
 * success and error listener. Parsed user responses, including those carried in HTTP error bodies,
 * go to the listener's onSignInResponse; other failures go to the ApiListener callbacks. If the
 * listener is null, results are only logged.
 */
package com.prireto.sc3.webservices.authentication;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.presenters.UserApiManagerImpl;
import com.prireto.sc3.webservices.ApiListener;
import com.prireto.sc3.webservices.ApiRequest;
import com.prireto.sc3.webservices.BaseApiRequest;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.prireto.sc3.webservices.user.structs.BaseUserApiRequest;
import com.prireto.sc3.webservices.user.structs.UserAPISignIn;
import com.prireto.sc3.webservices.user.structs.UserAPIUserResponse;

import java.net.URL;
import java.util.HashMap;

public class UserSignInApiImpl implements UserSignInApi {
   public final String serverUrl;
   public final RequestQueue requestQueue;
   /**
    * Parsed responses are delivered by casting this to UserApiManagerImpl, so it must be that type
    * for sign-in results to arrive.
    */
   public UserSignInApi.Listener listener;

   public UserSignInApiImpl(String serverUrl, RequestQueue requestQueue) {
      this.requestQueue = requestQueue;
      this.serverUrl = serverUrl;
   }

   public void signIn(String email, String password, String[] scopes, String deviceId) {
      UserAPISignIn signInRequest = new UserAPISignIn(deviceId, scopes, email, password);
      // Only the inner Volley request is queued; the wrapper stays reachable as that request's
      // response and error listener.
      ApiRequest request = (new UserApiRequest<>(signInRequest, this, UserAPIUserResponse.class)).request;
      // The tag lets this request be cancelled through RequestQueue.cancelAll with the same tag.
      request.setTag("SIGN_IN_REQUEST_TAG");
      this.requestQueue.add(request);
      Logger.log(UserSignInApiImpl.class.getName(), "[SIGN IN] Sign in request added to queue");
   }

   @Override
   public void onUnknownResponse() {
      // Each callback below forwards to the listener when one is set and logs only then.
      if (this.listener != null) {
         this.listener.onUnknownResponse();
         Logger.log(UserSignInApiImpl.class.getName(), "[SIGN IN] Sign in unknown response received, notifying listeners...");
      }

   }

   @Override
   public void onConnectionError() {
      if (this.listener != null) {
         this.listener.onConnectionError();
         Logger.log(UserSignInApiImpl.class.getName(), "[SIGN IN] Sign in connection error received, notifying listeners...");
      }

   }

   @Override
   public void onSslCertificateError(String host, Throwable e) {
      if (this.listener != null) {
         this.listener.onSslCertificateError(host, e);
         Logger.log(UserSignInApiImpl.class.getName(), "[SIGN IN] Sign in SSL Certificate error received, notifying listeners...");
      }

   }

   @Override
   public void onTimeout() {
      if (this.listener != null) {
         this.listener.onTimeout();
         Logger.log(UserSignInApiImpl.class.getName(), "[SIGN IN] Sign in timeout error received, notifying listeners...");
      }

   }

   public class UserApiRequest<T> extends BaseApiRequest implements Response.Listener, Response.ErrorListener {
      public Class<T> responseClass;
      public ApiRequest request;

      public UserApiRequest(BaseUserApiRequest request, ApiListener listener, Class<T> responseClass) {
         super(listener);
         this.responseClass = responseClass;
         HashMap<String, String> urlSpecs = new HashMap<>();
         URL url = ApiRequest.buildUrl(UserSignInApiImpl.this.serverUrl, urlSpecs);
         URL reducedUrl = ApiRequest.reduceUrl(url);
         // The body is the request struct serialized to JSON; both the full and reduced URL are
         // handed to ApiRequest.
         this.request = new ApiRequest(Request.Method.POST, reducedUrl, url, NetworkFunctions.jsonSerializer.toJson(request), this, this, ApiRequest.APIType.USER);
         // Assigned after the superclass constructor has run, so this value is the one in effect.
         this.requiresAuth = false;
      }

      @Override
      public void onResponse(Object responseObj) {
         String response = (String)responseObj;
         // A null or empty body, or no listener, delivers nothing and is only logged.
         if (!TextUtils.isEmpty(response) && UserSignInApiImpl.this.listener != null) {
            Object parsedResponse;
            try {
               // Malformed JSON is reported to the listener as a connection error rather than
               // thrown.
               parsedResponse = (new Gson()).fromJson(response, this.responseClass);
            } catch (JsonSyntaxException e) {
               Logger.log(UserApiRequest.class.getName(), "[SIGN IN] Exception on response. Data: " + e);
               UserSignInApiImpl.this.listener.onConnectionError();
               return;
            }

            // signIn asks for UserAPIUserResponse, so any non-null parse passes; a null result
            // fails instanceof and is dropped.
            if (parsedResponse instanceof UserAPIUserResponse) {
               ((UserApiManagerImpl)UserSignInApiImpl.this.listener).onSignInResponse((UserAPIUserResponse)parsedResponse);
               Logger.log(UserApiRequest.class.getName(), "[SIGN IN] Sign in response received, notifying listeners...");
            }
         } else {
            Logger.log(UserApiRequest.class.getName(), "[SIGN IN] Sign in empty response received, notifying listeners...");
         }

      }

      @Override
      public void onErrorResponse(VolleyError error) {
         // Starts as an empty string so the catch log has a value even when decoding never ran.
         String response = "";
         try {
            // An HTTP error carrying a body is parsed as a user response and delivered like a
            // success. Without a network response, the base class's error handling takes over.
            if (error.networkResponse != null) {
               // The charset-name String constructor can throw UnsupportedEncodingException, which
               // the catch below handles.
               response = new String(error.networkResponse.data, "utf-8");
               UserAPIUserResponse userResponse = NetworkFunctions.jsonSerializer.fromJson(response, UserAPIUserResponse.class);
               if (userResponse != null && UserSignInApiImpl.this.listener != null) {
                  ((UserApiManagerImpl)UserSignInApiImpl.this.listener).onSignInResponse(userResponse);
                  Logger.log(this.getClass().getName(), "[SIGN IN] Sign in ERROR response received, notifying listeners...");
               }
            } else {
               this.handleVolleyError(error);
            }
         } catch (Exception e) {
            Logger.log(UserApiRequest.class.getName(), "[SIGN IN] Exception on response. Data: " + response);
            if (UserSignInApiImpl.this.listener != null) {
               UserSignInApiImpl.this.listener.onConnectionError();
               Logger.log(UserApiRequest.class.getName(), "[SIGN IN] Sign in connection error received, notifying listeners...");
            }
         }

      }
   }
}
