/*
 * Turns a vless key into a VlessConfig: java.net.URI supplies the user id, host, port and
 * fragment, and the query becomes a decoded map from which known keys are picked. Each failed
 * require or parse error becomes a failed Result through runCatching.
 */
package club.telvilix.vpn.data

data class VlessConfig(val uuid: String, val address: String, val port: Int, val publicKey: String, val fingerprint: String, val sni: String, val shortId: String, val flow: String, val remark: String, val network: String = "tcp", val path: String = "", val mode: String = "", val params: Map<String, String> = emptyMap())

/** Parses a `vless://uuid@host:port?params#remark` key; null when it is not a usable vless key. */
fun parseVlessUri(uri: String): VlessConfig? = parseVlessUriDetailed(uri).getOrNull()

/** As [parseVlessUri], with the reason a key is refused. */
fun parseVlessUriDetailed(uri: String): Result<VlessConfig> = runCatching {
    val raw = uri.trim()
    require(raw.startsWith("vless://", ignoreCase = true)) { "Key must start with vless://" }
    val parsed = java.net.URI(raw)
    val uuid = parsed.rawUserInfo?.let(::urlDecode).orEmpty()
    /**
     * Brackets around an IPv6 literal are stripped, so "[::1]" becomes "::1".
     */
    val host = parsed.host?.removePrefix("[")?.removeSuffix("]").orEmpty()
    require(uuid.isNotBlank()) { "Key has no user id" }
    require(host.isNotBlank()) { "Key has no server address" }
    /**
     * URI reports a missing port as -1, which fails here.
     */
    require(parsed.port in 1..65535) { "Key has no valid port" }
    /**
     * A later duplicate name overwrites an earlier one, and a pair without '=' gets an empty
     * value: "a&b=2" gives a="" and b="2".
     */
    val params = parsed.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
        val name = pair.substringBefore('=')
        urlDecode(name) to urlDecode(pair.substringAfter('=', ""))
    }
    VlessConfig(
        uuid = uuid,
        address = host,
        port = parsed.port,
        publicKey = params["pbk"].orEmpty(),
        fingerprint = params["fp"].orEmpty(),
        sni = params["sni"].orEmpty(),
        shortId = params["sid"].orEmpty(),
        flow = params["flow"].orEmpty(),
        remark = parsed.rawFragment?.let(::urlDecode).orEmpty(),
        network = params["type"]?.takeIf { it.isNotBlank() } ?: "tcp",
        path = params["path"].orEmpty(),
        mode = params["mode"].orEmpty(),
        params = params,
    )
}

/**
 * '+' decodes to a space, and a malformed percent escape throws, which runCatching turns into a
 * failure.
 */
private fun urlDecode(value: String): String = java.net.URLDecoder.decode(value, "UTF-8")
