/*
 * Blocking GET that returns the server's challenge string for a wallet key, throwing on any
 * failure.
 */
package club.telvilix.vpn.wallet

import okhttp3.Request
import org.json.JSONObject

internal fun AuthApi.fetchChallenge(walletPubkey: String): String {
    val builder = Request.Builder()
        .url("https://api.vpn-service.example/v1/auth/challenge?wallet=$walletPubkey")
        .get()
    deviceFp?.let { builder.header("X-Device-Fp", it) }
    val request = builder.build()
    return http.newCall(request).execute().use { resp ->
        val raw = resp.body?.string()
        // Unparseable bodies become null rather than throwing, so the HTTP status still decides
        // which error is raised.
        val json = runCatching { JSONObject(raw.orEmpty()) }.getOrNull()
        if (!resp.isSuccessful) throw errorOf(json, resp.code)
        json?.getString("challenge") ?: throw AuthApi.AuthError("non_json_${resp.code}")
    }
}
