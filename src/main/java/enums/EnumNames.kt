package enums

/**
 * Names of License's numbers, for its toString: the type (who granted it) and the status (what it
 * allows).
 */
object EnumNames {
    @JvmStatic
    fun typeName(type: Int): String = when (type) {
        1 -> "FREE"
        2 -> "LIONIC"
        3 -> "GOOGLE"
        4 -> "FET"
        else -> "UNKNOWN($type)"
    }

    @JvmStatic
    fun statusName(status: Int): String = when (status) {
        1 -> "UNPAID"
        2 -> "PREMIUM"
        3 -> "SECURITY"
        4 -> "PROTECTION"
        else -> "UNKNOWN($status)"
    }
}
