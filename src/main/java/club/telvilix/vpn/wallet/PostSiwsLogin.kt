/*
 * Sends the wallet key, Base64 signature and signed challenge to the SIWS endpoint and parses the
 * reply into an AuthResult.
 */
package club.telvilix.vpn.wallet

import org.json.JSONObject

internal fun AuthApi.postSiwsLogin(
    walletPubkey: String,
    signatureBase64: String,
    challenge: String,
): AuthApi.AuthResult {
    val payload = JSONObject()
        .put("wallet_pubkey", walletPubkey)
        .put("signature", signatureBase64)
        .put("challenge", challenge)
    val resp = postJson("/v1/auth/siws", payload)
    return parseAuthResult(resp)
}
