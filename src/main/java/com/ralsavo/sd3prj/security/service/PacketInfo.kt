/*
 * Plain value record; every field is fixed once built except allowed.
 */
package com.ralsavo.sd3prj.security.service

data class PacketInfo(val time: Long, val version: Int, val protocol: Int, val flags: String, val sip: String, val sp: Int, val dip: String, val dp: Int, val data: String, val uid: Int, var allowed: Boolean)
