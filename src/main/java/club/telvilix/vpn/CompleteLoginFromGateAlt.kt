package club.telvilix.vpn

import club.telvilix.vpn.wallet.AuthApi
import club.telvilix.vpn.wallet.AuthManager

/**
 * Finishes login with this activity as context; same behaviour as completeLoginFromGate.
 */
suspend fun MainActivity.completeLoginFromGateAlt(res: AuthApi.AuthResult) {
    AuthManager.completeLogin(this@completeLoginFromGateAlt, res)
}
