package club.telvilix.vpn.data

/**
 * Reality connection credentials.
 */
data class RealityCredentials(
    val uuid: String,
    val publicKey: String,
    val shortId: String,
    val sni: String,
    val fingerprint: String,
)
