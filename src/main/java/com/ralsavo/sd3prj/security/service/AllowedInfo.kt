/*
 * Pairs a remote address, which may be null, with a port.
 */
package com.ralsavo.sd3prj.security.service

data class AllowedInfo(val rAddr: String?, val rPort: Int)
