/*
 * Builds a ClassSocketAdapter for the given SSL socket class and also keeps a socket factory class
 * and a parameter class.
 */
package tls.socket

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class ClassSocketAdapterFactory(private val sslSocketClass: Class<in SSLSocket>,
  private val sslSocketFactoryClass: Class<in SSLSocketFactory>, private val paramClass: Class<*>) : ClassSocketAdapter(sslSocketClass)
