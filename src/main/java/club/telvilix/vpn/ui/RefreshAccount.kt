package club.telvilix.vpn.ui

import androidx.compose.runtime.MutableState
import club.telvilix.vpn.wallet.AuthApi
import club.telvilix.vpn.wallet.AuthManager

// Reloads the account and caches it on success; failures are ignored.
suspend fun RefreshAccount(jwt: String, accountInfo: MutableState<AuthApi.AccountInfo?>) {
    val result = AuthApi.getAccount(jwt)
    // On failure, both the on-screen state and the cache keep their previous values.
    result.onSuccess { info ->
        accountInfo.value = info
        AuthManager.cachedAccount = info
    }
}
