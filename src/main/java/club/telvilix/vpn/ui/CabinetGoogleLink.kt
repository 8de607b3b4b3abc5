/*
 * Links a Google account to the signed-in session: it gets a Google ID token, passes it to
 * AuthApi.link with the session JWT under the "google" provider, and reports the outcome through
 * the shared Compose state for account info, toast text and busy flag.
 */
package club.telvilix.vpn.ui

import android.app.Activity
import androidx.compose.runtime.MutableState
import club.telvilix.vpn.wallet.AuthApi

/** Runs the Google account-link flow outside Compose. */
internal class CabinetGoogleLink(
    private val activity: Activity,
    private val authJwt: String,
    private val appLanguage: AppLanguage,
    private val accountInfo: MutableState<AuthApi.AccountInfo?>,
    private val linkToast: MutableState<String?>,
    private val linkBusy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val google = googleSignIn(activity)
        // A failed or cancelled sign-in ends the flow here, so linkBusy is reset before the early
        // return and no link request is sent.
        google.onFailure {
            linkToast.value =
                it.message ?: pick(appLanguage, "Sign-in cancelled", "Вход отменён", "登录已取消")
            linkBusy.value = false
            return
        }
        val linked = AuthApi.link(
            authJwt,
            "google",
            mapOf("id_token" to google.getOrThrow()),
        )
        if (linked.isSuccess) {
            accountInfo.value = linked.getOrThrow()
            linkToast.value =
                pick(appLanguage, "Google linked", "Google привязан", "Google 已绑定")
        }
        // Only a failed link reaches this block; its exception message, or the fallback from pick,
        // replaces the toast.
        linked.exceptionOrNull()?.let {
            linkToast.value =
                it.message ?: pick(
                    appLanguage, "Link failed", "Ошибка привязки", "绑定失败",
                )
        }
        linkBusy.value = false
    }
}
