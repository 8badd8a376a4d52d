/*
 * Puts off choosing a real adapter until the first socket that the factory accepts. That adapter
 * is cached in delegate under a lock, and all later calls reuse it. Until then, protocol reads
 * return null and configuration does nothing.
 */
package tls.socket

import javax.net.ssl.SSLSocket
import http.Protocol

internal class DeferredSocketAdapter(private val factory: Factory) : SocketAdapter {
  private var delegate: SocketAdapter? = null

  /**
   * This reports true whatever the factory or delegate could do.
   */
  override fun isAlpnSupported(): Boolean = true

  override fun matchesSocket(sslSocket: SSLSocket): Boolean {
    return factory.matchesSocket(sslSocket)
  }

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    return synchronized(this) {
      // Once set, the delegate is used even for later sockets that the factory would not match.
      if (delegate == null && factory.matchesSocket(sslSocket)) {
        delegate = factory.createAdapter(sslSocket)
      }
      delegate
    }?.getSelectedProtocol(sslSocket)
  }

  override fun configureProtocols(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
    synchronized(this) {
      if (delegate == null && factory.matchesSocket(sslSocket)) {
        delegate = factory.createAdapter(sslSocket)
      }
      delegate
    }?.configureProtocols(sslSocket, hostname, protocols)
  }

  interface Factory {
    fun matchesSocket(sslSocket: SSLSocket): Boolean
    fun createAdapter(sslSocket: SSLSocket): SocketAdapter
  }
}
