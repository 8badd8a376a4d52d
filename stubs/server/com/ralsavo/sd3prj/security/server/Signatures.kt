package com.ralsavo.sd3prj.security.server

import java.io.File
import java.util.zip.CRC32

/**
 * The signature set the local server serves in place of the maker's, in the format the antivirus engine
 * reads (antivirus.database.CreateDbCoroutine): version 3, a white record for each line of its white list
 * (data/white.txt: package and signer SHA-1) and a malware record for each entry of its malware list
 * (data/malware.txt), the list its cloud scan answers from.
 */
class Signatures(private val data: File) {
    fun payload(): ByteArray =
        (listOf("version 3") + records("white.txt").map { "white $it" } + records("malware.txt").map { "malware $it" })
            .joinToString("\n", postfix = "\n")
            .toByteArray()

    private fun records(name: String) =
        File(data, name).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }

    /** Ten digits computed from the payload, so the version changes when the list does. */
    fun version(): String = CRC32().apply { update(payload()) }.value.toString().padStart(10, '0')
}
