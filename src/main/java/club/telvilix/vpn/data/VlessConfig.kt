package club.telvilix.vpn.data

/**
 * Equality covers every field, params included; network defaults to tcp.
 */
data class VlessConfig(val uuid: String, val address: String, val port: Int, val publicKey: String, val fingerprint: String, val sni: String, val shortId: String, val flow: String, val remark: String, val network: String = "tcp", val path: String = "", val mode: String = "", val params: Map<String, String> = emptyMap())
