package club.telvilix.vpn.ui

import android.content.Context
import club.telvilix.vpn.wallet.AuthManager

/** Runs the logout coroutine from a button callback. */
internal class CabinetLogoutAction(private val context: Context) {
    /**
     * Suspend, so a button callback has to launch it from a coroutine scope.
     */
    suspend operator fun invoke() {
        AuthManager.logout(context)
    }
}
