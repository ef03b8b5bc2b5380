/*
 * Maps a Volley failure to one ApiListener callback and carries the requiresAuth flag that
 * ApiRequest reads when signing; with no listener the error is dropped.
 */
package com.prireto.sc3.webservices;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

/**
 * A request whose failures without a response body go to its listener. requiresAuth says whether
 * the request is signed (see {@link ApiRequest#getHeaders()}).
 */
public abstract class BaseApiRequest {
    public ApiListener listener;
    public boolean requiresAuth = true;

    public BaseApiRequest(ApiListener listener) {
        this.listener = listener;
    }

    public void handleVolleyError(VolleyError error) {
        if (listener == null) {
            return;
        }
        // Walks the whole cause chain, so an SSL or certificate error wrapped in a Volley error is
        // found and wins over the timeout and connection checks.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof SSLException || cause instanceof CertificateException) {
                listener.onSslCertificateError(cause.getMessage(), cause);
                return;
            }
        }
        if (error instanceof TimeoutError) {
            listener.onTimeout();
        } else if (error instanceof NoConnectionError || error.networkResponse == null) {
            listener.onConnectionError();
        } else {
            listener.onUnknownResponse();
        }
    }
}
