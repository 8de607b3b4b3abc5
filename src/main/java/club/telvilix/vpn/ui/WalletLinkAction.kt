/*
 * Links a wallet to the account in four steps: connect the wallet, fetch a challenge for its
 * address, sign the challenge bytes, then send the address, the Base64 signature and the challenge
 * to AuthApi.link with the jwt. Results reach the caller only through the MutableStates. linkToast
 * gets a message on every outcome, accountInfo changes only when the link succeeds, and linkBusy
 * is set false on each early return and at the end.
 */
package club.telvilix.vpn.ui

import android.util.Base64
import androidx.compose.runtime.MutableState
import club.telvilix.vpn.wallet.AuthApi
import club.telvilix.vpn.wallet.WalletManager

/** Связать подключённый кошелёк с аккаунтом. */
internal suspend fun linkWallet(
    appLanguage: AppLanguage,
    linkToast: MutableState<String?>,
    linkBusy: MutableState<Boolean>,
    jwt: String,
    accountInfo: MutableState<club.telvilix.vpn.wallet.AuthApi.AccountInfo?>,
) {
    try {
        WalletManager.connect()
        val addr = WalletManager.address
        if (addr == null) {
            linkToast.value = pick(appLanguage, "No wallet connected", "Кошелёк не подключён", "未连接钱包")
            linkBusy.value = false
            return
        }
        val challengeResult = AuthApi.getChallenge(addr)
        if (challengeResult.isFailure) {
            // Failure messages use the exception's own message and fall back to localized text
            // only when that message is null.
            linkToast.value = challengeResult.exceptionOrNull()?.message
                ?: pick(appLanguage, "Challenge failed", "Ошибка запроса", "请求失败")
            linkBusy.value = false
            return
        }
        val challenge = challengeResult.getOrThrow()
        // toByteArray encodes the challenge as UTF-8 before it is signed.
        val signResult = WalletManager.signMessage(challenge.toByteArray())
        if (signResult.isFailure) {
            linkToast.value = signResult.exceptionOrNull()?.message
                ?: pick(appLanguage, "Sign failed", "Ошибка подписи", "签名失败")
            linkBusy.value = false
            return
        }
        // NO_WRAP keeps the encoded signature on one line, with no inserted newlines.
        val sigB64 = Base64.encodeToString(signResult.getOrThrow(), Base64.NO_WRAP)
        val linkResult = AuthApi.link(
            jwt,
            "wallet",
            mapOf(
                "wallet_pubkey" to addr,
                "signature" to sigB64,
                "challenge" to challenge,
            ),
        )
        if (linkResult.isSuccess) {
            accountInfo.value = linkResult.getOrThrow()
            linkToast.value = pick(appLanguage, "Wallet linked", "Кошелёк привязан", "钱包已绑定")
        } else {
            linkToast.value = linkResult.exceptionOrNull()?.message
                ?: pick(appLanguage, "Link failed", "Ошибка привязки", "绑定失败")
        }
    } catch (e: Exception) {
        // Exceptions thrown by connect, by signing or by the API calls end up here, and
        // accountInfo is left unchanged.
        val msg = e.message
        linkToast.value = msg ?: pick(appLanguage, "Link failed", "Ошибка привязки", "绑定失败")
    }
    linkBusy.value = false
}
