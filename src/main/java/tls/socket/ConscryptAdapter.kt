/*
 * Adapts Conscrypt sockets for ALPN through Conscrypt's static API. Its Factory accepts a socket
 * only when ConscryptPlatform is supported and the socket is a Conscrypt socket, so
 * DeferredSocketAdapter creates this adapter only in that case.
 */
package tls.socket

import javax.net.ssl.SSLSocket
import http.Protocol
import org.conscrypt.Conscrypt
import platform.ConscryptPlatform
import platform.Protocols

internal class ConscryptAdapter : SocketAdapter {
  override fun matchesSocket(sslSocket: SSLSocket): Boolean {
    return Conscrypt.isConscrypt(sslSocket)
  }

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    // Non-Conscrypt sockets get null without any call into Conscrypt.
    return if (matchesSocket(sslSocket))
      Conscrypt.getApplicationProtocol(sslSocket)
    else
      null
  }

  override fun isAlpnSupported(): Boolean {
    return ConscryptPlatform.isAlpnSupported
  }

  override fun configureProtocols(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
    if (matchesSocket(sslSocket)) {
      // Every matched socket also gets session tickets turned on, in the same call that sets its
      // ALPN list.
      Conscrypt.setUseSessionTickets(sslSocket, true)
      Conscrypt.setApplicationProtocols(sslSocket, Protocols.toNames(protocols).toTypedArray())
    }
  }

  class Factory : DeferredSocketAdapter.Factory {
    override fun matchesSocket(sslSocket: SSLSocket): Boolean {
      return ConscryptPlatform.isSupported && Conscrypt.isConscrypt(sslSocket)
    }

    override fun createAdapter(sslSocket: SSLSocket): SocketAdapter {
      return ConscryptAdapter()
    }
  }

  companion object {
    val factory = Factory()
  }
}
