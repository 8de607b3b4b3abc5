package club.telvilix.vpn.vpn

/**
 * A labelled pair of DNS server addresses, one IPv4 and one IPv6.
 */
data class DnsSelection(
    val label: String,
    val ipv4: String,
    val ipv6: String,
)
