package com.ralsavo.sd3prj.security.server

import java.io.File
import java.util.zip.CRC32

/**
 * The signature set the local server serves in place of the maker's: built from its malware list
 * (data/malware.txt), one entry a line. The antivirus engine's loader decides the final format.
 */
class Signatures(private val data: File) {
    fun payload(): ByteArray =
        File(data, "malware.txt").readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .joinToString("\n", postfix = "\n")
            .toByteArray()

    /** Ten digits computed from the payload, so the version changes when the list does. */
    fun version(): String = CRC32().apply { update(payload()) }.value.toString().padStart(10, '0')
}
