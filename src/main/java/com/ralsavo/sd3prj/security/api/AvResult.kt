package com.ralsavo.sd3prj.security.api

/**
 * What a signature download reports: Waiting while it runs, Succeed per part received (the last one
 * carries the whole payload), Exist when nothing is newer, Failed on an error.
 */
sealed class AvResult {
    object Exist : AvResult()
    class Failed(val error: String?) : AvResult() {
        override fun toString() = "Failed($error)"
    }
    class Succeed(val content: ByteArray?) : AvResult()
    object Waiting : AvResult()
}
