/*
 * SSLSocketFactory that delegates socket creation to a CertificateSocketFactory using the one
 * supplied trust manager. Every created socket has SSLv3 removed from its enabled protocols.
 * Sockets opened to a host also get a read timeout and a handshake, then a check of the session
 * against that host with the platform default HostnameVerifier. Those made from a host string also
 * have the hostname set on the delegate. The unconnected createSocket() only filters protocols.
 */
package com.prireto.sc3.webservices.networking;

import android.net.SSLSessionCache;

import com.google.common.collect.Collections2;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SniSocketFactory extends SSLSocketFactory {
   public static final int socketTimeout;
   public static final Predicate<String> protocolFilter;
   public final CertificateSocketFactory delegate;

   static {
      // Five minutes, 300000 ms, applied as the read timeout in verifyHostname.
      socketTimeout = (int)TimeUnit.MINUTES.toMillis(5L);
      // Keeps every protocol except SSLv3
      protocolFilter = (s) -> {
         // matches needs the whole string, so only the exact name SSLv3 is excluded.
         return !s.matches("\\bSSLv3\\b");
      };
   }

   public SniSocketFactory(int handshakeTimeoutMillis, SSLSessionCache cache, TrustManager trustManager) {
      this.delegate = (CertificateSocketFactory) CertificateSocketFactory.getDefault(handshakeTimeoutMillis, cache);
      // The delegate is given the supplied trust manager as its only one.
      this.delegate.setTrustManagers(new TrustManager[]{trustManager});
   }

   public Socket createSocket(Socket socket, String host, int port, boolean close) throws IOException {
      // Layered over the connected socket, which the HTTP client keeps and checks (OkHttp drops a
      // connection whose plain socket is closed).
      SSLSocket ssl = (SSLSocket)this.delegate.createSocket(socket, host, port, close);
      // Hostname and protocols are set before verifyHostname calls getSession, which runs the
      // handshake, so both are in place when it happens.
      this.delegate.setHostname(ssl, host);
      this.filterProtocols(ssl);
      this.verifyHostname(ssl, host);
      return ssl;
   }

   public String[] getDefaultCipherSuites() {
      return this.delegate.getDefaultCipherSuites();
   }

   public String[] getSupportedCipherSuites() {
      return this.delegate.getSupportedCipherSuites();
   }

   public final void filterProtocols(SSLSocket ssl) {
      // For example, supported {SSLv3, TLSv1.2} becomes enabled {TLSv1.2}.
      Collection enabledProtocols = Collections2.filter(Arrays.asList(ssl.getSupportedProtocols()), protocolFilter);
      ssl.setEnabledProtocols((String[])enabledProtocols.toArray(new String[enabledProtocols.size()]));
   }

   public final void verifyHostname(SSLSocket ssl, String host) throws SocketException, SSLHandshakeException, SSLPeerUnverifiedException {
      // Set before getSession, so reads during the handshake and afterwards are bounded by five
      // minutes.
      ssl.setSoTimeout(socketTimeout);
      HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
      // If the handshake fails, getSession returns an invalid session instead of throwing, so
      // verify returns false. getPeerPrincipal then throws SSLPeerUnverifiedException.
      SSLSession session = ssl.getSession();
      if (!hostnameVerifier.verify(host, session)) {
         throw new SSLHandshakeException("Expected " + host + " found " + session.getPeerPrincipal());
      }
   }

   public Socket createSocket() throws IOException {
      // No host is known yet, so neither the hostname nor hostname verification can be applied
      // here.
      SSLSocket ssl = (SSLSocket)this.delegate.createSocket();
      this.filterProtocols(ssl);
      return ssl;
   }

   public Socket createSocket(String host, int port) throws IOException {
      SSLSocket ssl = (SSLSocket)this.delegate.createSocket(host, port);
      this.delegate.setHostname(ssl, host);
      this.filterProtocols(ssl);
      this.verifyHostname(ssl, host);
      return ssl;
   }

   public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
      // The host string is resolved first, but the original string is still used for setHostname
      // and verification.
      SSLSocket ssl = (SSLSocket)this.delegate.createSocket(InetAddress.getByName(host), port, localHost, localPort);
      this.delegate.setHostname(ssl, host);
      this.filterProtocols(ssl);
      this.verifyHostname(ssl, host);
      return ssl;
   }

   public Socket createSocket(InetAddress host, int port) throws IOException {
      SSLSocket ssl = (SSLSocket)this.delegate.createSocket(host, port);
      this.filterProtocols(ssl);
      // No hostname is set on the delegate here. getHostName may do a reverse lookup when the
      // address was created without a name.
      this.verifyHostname(ssl, host.getHostName());
      return ssl;
   }

   public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      SSLSocket ssl = (SSLSocket)this.delegate.createSocket(address, port, localAddress, localPort);
      this.filterProtocols(ssl);
      this.verifyHostname(ssl, address.getHostName());
      return ssl;
   }
}
