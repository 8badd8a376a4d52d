package com.ralsavo.sd3prj.security.api

/**
 * Where the maker's cloud is. Every address of it goes through [url]: unset, the system property
 * [PROPERTY] leaves the host the code names; set to a base URL (the tests and the start set it to
 * the local server), it takes that address's scheme and host.
 */
object Cloud {
    const val PROPERTY = "security.cloud.url"

    @JvmStatic
    fun url(address: String): String {
        val base = System.getProperty(PROPERTY)?.trimEnd('/')
        if (base.isNullOrEmpty()) return address
        return base + address.replaceFirst(Regex("^[A-Za-z]+://[^/?#]+"), "")
    }
}
