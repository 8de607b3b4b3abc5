package club.telvilix.vpn.data

import club.telvilix.vpn.EZclubApp
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Client of the app API at [EZclubApp.API_BASE]: protocol rankings and key status. */
object ApiClient {

    /** `{speed_ranking|stealth_ranking|auto_ranking: [{id, available}]}`, or null when unavailable. */
    suspend fun getRecommended(): JSONObject? =
        runCatching { getJson("${EZclubApp.API_BASE}/protocols/recommended") }.getOrNull()

    /** `{active, remaining_ms, is_trial}` of the subscription behind a key's user id; throws on failure. */
    suspend fun checkKey(uuid: String): JSONObject =
        getJson("${EZclubApp.API_BASE}/keys/check?uuid=${URLEncoder.encode(uuid, "UTF-8")}")

    private suspend fun getJson(url: String): JSONObject = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
            JSONObject(conn.inputStream.bufferedReader().readText())
        } finally {
            conn.disconnect()
        }
    }
}
