package club.telvilix.vpn.data

/** Per-interface entry in the multipath configuration. */
data class MultipathInterfaceConfig(
    /** Identifier for this interface. */
    val id: String,

    /** Human-readable label for UI display. */
    val label: String,

    /** Interface kind. */
    val kind: String,

    /** Platform network handle. */
    val network_handle: Long,

    /** Whether this interface is currently usable. */
    val active: Boolean = true,

    /** Estimated round-trip time in milliseconds. */
    val estimated_rtt_ms: Int = 60,

    /** Estimated downstream bandwidth in kbit/s. */
    val downstream_kbps: Int = 0,

    /** Estimated upstream bandwidth in kbit/s. */
    val upstream_kbps: Int = 0,

    /** Relative scheduler weight. */
    val weight: Int = 1,
)
