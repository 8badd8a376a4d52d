/*
 * A DNS answer whose equality and hash use ip alone, so sets keep one entry per address, and
 * changing the mutable ttl leaves hashing unaffected.
 */
package com.ralsavo.sd3prj.security.service

data class DnsInfo(val time: Long, val qName: String, val aName: String, val ip: String, var ttl: Int) {
    override fun equals(other: Any?): Boolean {
        return if (other == null) false else (other as DnsInfo).ip == this.ip
    }

    override fun hashCode(): Int {
        return ip.hashCode()
    }

    override fun toString(): String {
        return "DnsInfo(time=$time, qName=$qName, aName=$aName, ip=$ip, ttl=$ttl)"
    }
}
