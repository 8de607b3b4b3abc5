/*
 * Returns the poll status for a nonce, with an auth result only when the status is ok and a token
 * is present.
 */
package club.telvilix.vpn.wallet

import org.json.JSONObject

internal fun AuthApi.pollTelegram(nonce: String): Pair<String, AuthApi.AuthResult?> {
    val body = JSONObject().put("nonce", nonce)
    val resp = postJson("/v1/auth/telegram/poll", body)
    val status = resp.getString("status")
    val result = if (status == "ok" && resp.has("token")) parseAuthResult(resp) else null
    return status to result
}
