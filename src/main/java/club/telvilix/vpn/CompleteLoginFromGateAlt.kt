package club.telvilix.vpn

import android.app.Activity
import club.telvilix.vpn.wallet.AuthApi
import club.telvilix.vpn.wallet.AuthManager

/**
 * Finishes a Telegram login from the gate with the activity as context; same behaviour as
 * emailAuthSucceeded.
 */
suspend fun telegramAuthSucceeded(activity: Activity, res: AuthApi.AuthResult) {
    AuthManager.completeLogin(activity, res)
}
