/*
 * Adapts BouncyCastle JSSE sockets to SocketAdapter for ALPN. It writes the protocol list through
 * the socket parameters and reads back the negotiated protocol. Its Factory lets
 * DeferredSocketAdapter create it lazily, and only when Platform reports BouncyCastle as
 * available.
 */
package tls.socket

import javax.net.ssl.SSLSocket
import http.Protocol
import org.bouncycastle.jsse.BCSSLSocket
import platform.Platform
import platform.Protocols

internal class BouncyCastleAdapter : SocketAdapter {
  override fun matchesSocket(sslSocket: SSLSocket): Boolean {
    return sslSocket is BCSSLSocket
  }

  /**
   * An empty or null negotiated protocol is returned as null, meaning none was selected.
   */
  override fun getSelectedProtocol(sslSocket: SSLSocket): String? =
      (sslSocket as BCSSLSocket).applicationProtocol.takeUnless { it.isNullOrEmpty() }

  override fun isAlpnSupported(): Boolean {
    return Platform.isAvailable
  }

  @Suppress ("UNCHECKED_CAST")
  override fun configureProtocols(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
    // Sockets of other providers are left untouched.
    if (matchesSocket(sslSocket)) {
      sslSocket as BCSSLSocket
      with(sslSocket.parameters) {
        applicationProtocols = Protocols.toNames(protocols).toTypedArray()
        // The edited parameters object is assigned back with the setter so that the new ALPN list
        // is applied to the socket.
        sslSocket.parameters = this
      }
    }
  }

  class Factory : DeferredSocketAdapter.Factory {
    override fun matchesSocket(sslSocket: SSLSocket): Boolean {
      return Platform.isAvailable && sslSocket is BCSSLSocket
    }

    override fun createAdapter(sslSocket: SSLSocket): SocketAdapter {
      return BouncyCastleAdapter()
    }
  }

  companion object {
    val factory = Factory()
  }
}
