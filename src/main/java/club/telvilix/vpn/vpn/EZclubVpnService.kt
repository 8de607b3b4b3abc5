package club.telvilix.vpn.vpn

import android.util.Base64
import club.telvilix.vpn.data.ServerEndpoint
import club.telvilix.vpn.data.ShadowPathConfig
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale

/**
 * Keys are snake_case field names; backup_pool entries keep the list order of config.backup_pool.
 */
internal fun shadowPathConfigJson(config: ShadowPathConfig): JSONObject {
    return JSONObject().apply {
        put("enabled", config.enabled)
        put("max_active_backups", config.max_active_backups)
        put("cascade_strategy", config.cascade_strategy)
        put(
            "backup_pool",
            JSONArray().apply {
                config.backup_pool.forEach { endpoint: ServerEndpoint ->
                    put(
                        JSONObject().apply {
                            put("id", endpoint.id)
                            put("label", endpoint.label)
                            put("host", endpoint.host)
                            put("port", endpoint.port)
                            put("priority", endpoint.priority)
                            put("geo", endpoint.geo)
                            put("estimated_rtt_ms", endpoint.estimated_rtt_ms)
                        }
                    )
                }
            }
        )
    }
}

// Decodes a URL-safe base64 key (padding restored); falls back to the raw UTF-8 bytes if it isn't base64.
internal fun decodeRealityPubkeyForHash(pubkey: String): ByteArray {
    val normalized = pubkey.trim()
    // Restores padding to a multiple of 4: a 43-char key gets one "=", a 44-char key none, because
    // the outer % 4 turns 4 into 0.
    val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
    return try {
        Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP)
    } catch (e: IllegalArgumentException) {
        normalized.toByteArray(Charsets.UTF_8)
    }
}

internal fun sha256Hex(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    // Masking with 0xff keeps negative bytes to two hex digits, e.g. -1 becomes "ff".
    return digest.joinToString("") { b -> "%02x".format(Locale.US, b.toInt() and 0xff) }
}

internal fun String.toRealityShortIdHex(): String {
    // Trims, drops a leading "0x" and lowercases; e.g. " 0xAB12 " becomes "ab12".
    val trimmed = trim().removePrefix("0x").lowercase(Locale.US)
    return trimmed
}
