package club.telvilix.vpn.data

/**
 * Configuration of the multipath subsystem.
 */
data class MultipathConfig(
    /** Whether multipath transport is enabled. */
    val enabled: Boolean = false,

    /** Maximum number of concurrent interfaces. */
    val max_interfaces: Int = 2,

    /** Packet scheduler strategy. */
    val scheduler_strategy: String = "rtt_weighted",

    /** Per-interface configuration entries. */
    val interfaces: List<MultipathInterfaceConfig> = emptyList(),

    /** Maximum packets the reorder buffer may hold. */
    val reorder_window_packets: Int = 512,

    /** Milliseconds after which a path is considered stale. */
    val stale_after_ms: Long = 250L,
) {
    /**
     * Returns the all-default config: disabled, two interfaces max, rtt_weighted, no interfaces, a
     * 512-packet window and a 250 ms stale limit.
     */
    companion object {
        /** Default disabled config. */
        fun disabled(): MultipathConfig = MultipathConfig()
    }
}
