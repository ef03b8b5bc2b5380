package com.prireto.sc3.webservices;

/**
 * Told how a request to one of the APIs failed when no response body came back.
 */
public interface ApiListener {
    void onUnknownResponse();

    void onConnectionError();

    void onSslCertificateError(String host, Throwable e);

    void onTimeout();
}
