/*
 * Holds one saved connection profile and converts it to and from a JSON object using the same five
 * keys.
 */
package club.telvilix.vpn.data

import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

data class VpnProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val vlessUri: String,
    val createdAt: Long = System.currentTimeMillis(),
    val source: String = "manual"
) {
    fun toJson() = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("vlessUri", vlessUri)
        put("createdAt", createdAt)
        put("source", source)
    }

    companion object {
        /**
         * Only a missing vlessUri throws; a missing id or createdAt becomes a fresh UUID or the
         * current time, name falls back to VPN and source to manual.
         */
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject) = VpnProfile(
            id = json.optString("id", UUID.randomUUID().toString()),
            name = json.optString("name", "VPN"),
            vlessUri = json.getString("vlessUri"),
            createdAt = json.optLong("createdAt", System.currentTimeMillis()),
            source = json.optString("source", "manual")
        )
    }
}
