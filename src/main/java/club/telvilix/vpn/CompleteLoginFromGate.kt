package club.telvilix.vpn

import club.telvilix.vpn.wallet.AuthApi
import club.telvilix.vpn.wallet.AuthManager

/**
 * Finishes login with this activity as context; same behaviour as completeLoginFromGateAlt.
 */
suspend fun MainActivity.completeLoginFromGate(res: AuthApi.AuthResult) {
    AuthManager.completeLogin(this@completeLoginFromGate, res)
}
