/*
 * Starts a Telegram login, returning the nonce to poll with and the deep link to open.
 */
package club.telvilix.vpn.wallet

import org.json.JSONObject

internal fun AuthApi.startTelegram(link: Boolean, sessionToken: String?): AuthApi.TgAuthStart {
    val body = JSONObject()
    if (link) body.put("link", true)
    // The session token is sent only when linking.
    val resp = postJson("/v1/auth/telegram/start", body, if (link) sessionToken else null)
    return AuthApi.TgAuthStart(
        nonce = resp.getString("nonce"),
        deepLink = resp.getString("deep_link"),
    )
}
