/*
 * Defines the provider-specific ALPN contract: test whether a socket belongs to the provider, push
 * a protocol list to it and read the protocol it negotiated.
 */
package tls.socket

import javax.net.ssl.SSLSocket
import http.Protocol

internal interface SocketAdapter {
  fun matchesSocket(sslSocket: SSLSocket): Boolean

  /**
   * Returns null when no protocol was negotiated.
   */
  fun getSelectedProtocol(sslSocket: SSLSocket): String?

  fun isAlpnSupported(): Boolean

  fun configureProtocols(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>)
}
