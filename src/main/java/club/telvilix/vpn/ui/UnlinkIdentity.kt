/*
 * Unlinks a login provider. On success it reloads the account into accountInfo and AuthManager's
 * cache, then posts a localized result to linkToast.
 */
package club.telvilix.vpn.ui

import androidx.compose.runtime.MutableState
import club.telvilix.vpn.wallet.AuthApi
import club.telvilix.vpn.wallet.AuthManager

suspend fun UnlinkIdentity(
    jwt: String,
    provider: String,
    language: AppLanguage,
    provName: String,
    accountInfo: MutableState<AuthApi.AccountInfo?>,
    linkToast: MutableState<String?>,
    linkBusy: MutableState<Boolean>,
    unlinkTarget: MutableState<AuthApi.IdentityInfo?>
) {
    val unlinkResult = AuthApi.unlink(jwt, provider)
    unlinkResult.onSuccess {
        // A failed reload is ignored, so the previous account stays shown while the success toast
        // still appears.
        AuthApi.getAccount(jwt).onSuccess { freshAcct ->
            accountInfo.value = freshAcct
            AuthManager.cachedAccount = freshAcct
        }
        linkToast.value = pick(language, "$provName unlinked", "$provName отвязан", "$provName 已解绑")
    }.onFailure { e ->
        linkToast.value = when {
            // The cannot_unlink_last error gets a fixed explanation. Other errors show their own
            // message, or a generic one when they have none.
            e.message?.contains("cannot_unlink_last") == true ->
                pick(language, "Can't unlink your only login method", "Нельзя отвязать единственный способ входа", "无法解绑唯一的登录方式")
            else -> e.message ?: pick(language, "Unlink failed", "Ошибка отвязки", "解绑失败")
        }
    }
    linkBusy.value = false
    unlinkTarget.value = null
}
