package club.telvilix.vpn

import android.app.Activity
import club.telvilix.vpn.wallet.AuthApi
import club.telvilix.vpn.wallet.AuthManager

/**
 * Finishes an email login from the gate with the activity as context; same behaviour as
 * telegramAuthSucceeded.
 */
suspend fun emailAuthSucceeded(activity: Activity, res: AuthApi.AuthResult) {
    AuthManager.completeLogin(activity, res)
}
