package club.telvilix.vpn.ui

import android.content.Context
import android.util.Log
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.wallet.AuthManager
import club.telvilix.vpn.wallet.WalletManager

/**
 * Run the wallet sign-in flow and advance the gate.
 */
internal suspend fun connectWallet(
    context: Context,
    busy: (Boolean) -> Unit,
    err: (String?) -> Unit,
) {
    val connected = WalletManager.connect()
    if (connected.isFailure) {
        busy(false)
        val e = connected.exceptionOrNull()
        // A user cancel shows no error; other failures show their message, or nothing if it is
        // null.
        err(if (e is WalletManager.WalletError.Cancelled) null else e?.message)
        return
    }
    // Never throws here, since failures already returned above.
    val address = connected.getOrThrow()
    // Wallet chosen → terms are implicitly accepted; move on. Sign-in is best-effort;
    // a failure here still advances the gate.
    VpnPrefs.setTermsAccepted(context, true)
    val siws = AuthManager.walletSiwsLogin(context, address) { msg -> WalletManager.signMessage(msg) }
    busy(false)
    // A sign-in failure is only logged and never reaches err.
    if (siws.isFailure) Log.w("WelcomeGate", "SIWS failed (wallet gate still advances): ${siws.exceptionOrNull()?.message}")
}
