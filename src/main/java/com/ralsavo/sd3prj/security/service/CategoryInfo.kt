/*
 * Category ids for a DNS name; equals and hashCode use dns alone, so sets keep one entry per name.
 */
package com.ralsavo.sd3prj.security.service

data class CategoryInfo(val time: Long, val dns: String, val cids: ArrayList<Int>, val ttl: Int) {
    override fun equals(other: Any?): Boolean {
        return if (other == null) false else (other as CategoryInfo).dns == this.dns
    }

    override fun hashCode(): Int {
        return dns.hashCode()
    }
}
