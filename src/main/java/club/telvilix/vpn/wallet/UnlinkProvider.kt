/*
 * Asks the server to unlink the named provider from the session's account.
 */
package club.telvilix.vpn.wallet

import org.json.JSONObject

internal fun AuthApi.unlinkProvider(provider: String, sessionToken: String?) {
    val body = JSONObject().put("provider", provider)
    postJson("/v1/auth/unlink", body, sessionToken)
}
