package club.telvilix.vpn.vpn

/**
 * One traffic counter reading.
 */
internal data class TrafficSample(
    val rxBytes: Long,
    val txBytes: Long,
    val sampledAtMs: Long,
)
