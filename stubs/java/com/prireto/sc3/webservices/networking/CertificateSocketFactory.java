// Stand-in for android.net.SSLCertificateSocketFactory, whose Conscrypt sockets the JVM host lacks: JSSE TLS
// with the given trust managers, SNI and a handshake timeout; also gives the host Android's default hostname verifier.
package com.prireto.sc3.webservices.networking;

import android.net.SSLSessionCache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.internal.tls.OkHostnameVerifier;

public class CertificateSocketFactory extends SSLSocketFactory {
    static {
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }

    private final int handshakeTimeoutMillis;
    private TrustManager[] trustManagers;
    private SSLSocketFactory delegate;

    private CertificateSocketFactory(int handshakeTimeoutMillis) {
        this.handshakeTimeoutMillis = handshakeTimeoutMillis;
    }

    /** Sessions are cached by the TLS context itself; the cache argument is accepted as on Android. */
    public static SSLSocketFactory getDefault(int handshakeTimeoutMillis, SSLSessionCache cache) {
        return new CertificateSocketFactory(handshakeTimeoutMillis);
    }

    public synchronized void setTrustManagers(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
        this.delegate = null;
    }

    public void setHostname(Socket socket, String hostName) {
        SSLSocket ssl = (SSLSocket) socket;
        SSLParameters parameters = ssl.getSSLParameters();
        parameters.setServerNames(Collections.singletonList(new SNIHostName(hostName)));
        ssl.setSSLParameters(parameters);
    }

    private synchronized SSLSocketFactory delegate() {
        if (delegate == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trustManagers, null);
                delegate = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return delegate;
    }

    private Socket timed(Socket socket) throws IOException {
        if (handshakeTimeoutMillis > 0) {
            // Unlike Android's SSLCertificateSocketFactory, whose handshake timeout bounds only
            // the handshake, this sets a read timeout that stays on the socket for every later
            // read.
            socket.setSoTimeout(handshakeTimeoutMillis);
        }
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return timed(delegate().createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return timed(delegate().createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Unlike Android's SSLCertificateSocketFactory, which checks the peer's hostname here for
        // a secure factory, this returns the socket without that check.
        return timed(delegate().createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return timed(delegate().createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return timed(delegate().createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return timed(delegate().createSocket(address, port, localAddress, localPort));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate().getSupportedCipherSuites();
    }
}
