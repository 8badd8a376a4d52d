package av.scan

/**
 * Result types of the scan
 *
 * The severity of these is one of none, low, medium and high.
 *
 * @property id The ID of the scan type.
 * @property displayName The description of this scan type
 * @property severity The severity of the scan type
 */
enum class AvScanType(val id: Int, val displayName: String, val severity: Int) {
    /**
     * Apart from CLEAN, each id is a single bit, for example 4096 = 1 shl 12 and CIQ = 1 shl 30.
     */
    CLEAN(0, "Clean App", SCAN_TYPE_SEVERITY_NONE),
    SPYWARE(1, "Spyware", SCAN_TYPE_SEVERITY_HIGH),
    REMOTE_CONTROL(2, "Remote Control", SCAN_TYPE_SEVERITY_HIGH),
    ADWARE(4, "Adware", SCAN_TYPE_SEVERITY_LOW),
    VIRUS(8, "Virus", SCAN_TYPE_SEVERITY_HIGH),
    /**
     * TEST reuses VIRUS's id 8, so an id alone cannot tell these two entries apart.
     */
    TEST(8, "Test", SCAN_TYPE_SEVERITY_LOW),
    WORM(16, "Worm", SCAN_TYPE_SEVERITY_HIGH),
    TROJAN(32, "Trojan", SCAN_TYPE_SEVERITY_HIGH),
    HACK_TOOL(64, "Hacktool", SCAN_TYPE_SEVERITY_HIGH),
    PUA(128, "PUA", SCAN_TYPE_SEVERITY_MEDIUM),
    /**
     * RISKWARE reuses PUA's id 128 in the same way.
     */
    RISKWARE(128, "Riskware", SCAN_TYPE_SEVERITY_MEDIUM),
    PORN(256, "Porn", SCAN_TYPE_SEVERITY_LOW),
    BACKDOOR(512, "Backdoor", SCAN_TYPE_SEVERITY_HIGH),
    EXPLOIT(1024, "Exploit", SCAN_TYPE_SEVERITY_HIGH),
    UNSAFE_VERSION(2048, "Unsafe Version", SCAN_TYPE_SEVERITY_MEDIUM),
    WHITE(4096, "White", SCAN_TYPE_SEVERITY_NONE),
    FRAUD(8192, "Fraud", SCAN_TYPE_SEVERITY_HIGH),
    SUSPICIOUS(536870912, "Suspicious", SCAN_TYPE_SEVERITY_MEDIUM),
    CIQ(1073741824, "CIQ", SCAN_TYPE_SEVERITY_HIGH);
}

    /**
     * Severity values run from 0 to 3; a larger value means more severe.
     */

        /**
         * Indicates that the scan type has no severity
         */
        const val SCAN_TYPE_SEVERITY_NONE : Int = 0

        /**
         * Indicates that the scan type is low severity
         */
        const val SCAN_TYPE_SEVERITY_LOW : Int = 1

        /**
         * Indicates that the scan type is medium severity
         */
        const val SCAN_TYPE_SEVERITY_MEDIUM : Int = 2

        /**
         * Indicates that the scan type is high severity
         */
        const val SCAN_TYPE_SEVERITY_HIGH : Int = 3
