/*
 * Immutable record of one usage sample: time, version, protocol, dip, dp, uid, and sent and
 * received counts.
 */
package com.ralsavo.sd3prj.security.service

data class UsageInfo(
    val time: Long,
    val version: Int,
    val protocol: Int,
    val dip: String,
    val dp: Int,
    val uid: Int,
    val sent: Long,
    val received: Long
)
