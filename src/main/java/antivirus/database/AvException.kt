package antivirus.database

/** A failure of the signature database, told by its [type]. */
class AvException(val type: AvErrorType, cause: Throwable? = null) : Exception(type.name, cause)

enum class AvErrorType {
    AV_DATABASE_LOAD_FAILURE,
    AV_DATABASE_QUERY_FAILURE,
    AV_DATABASE_UPDATE_FAILURE,
    AV_DATABASE_IS_NULL,
    AV_DATABASE_UNSUPPORTED_VER
}
