/*
 * Calls WalletManager.connect and then clears walletBusy. The flag is reset only after connect
 * returns normally.
 */
package club.telvilix.vpn.ui

import androidx.compose.runtime.MutableState

import club.telvilix.vpn.wallet.WalletManager

private class WalletConnectAction(
    private val walletBusy: MutableState<Boolean>,
) {
    suspend fun invoke() {
        WalletManager.connect()
        walletBusy.value = false
    }
}
