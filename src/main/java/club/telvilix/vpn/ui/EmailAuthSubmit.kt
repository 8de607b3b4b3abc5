/*
 * Performs one email auth step picked by the mode value: registering switches mode to code entry,
 * while verification and login pass their result to onResult. Every outcome clears busy, and
 * failures put a mapped message in error.
 */
package club.telvilix.vpn.ui

import androidx.compose.runtime.MutableState

import club.telvilix.vpn.wallet.AuthApi

internal suspend fun submitEmailAuth(
    mode: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    lang: AppLanguage,
    error: MutableState<String>,
    code: MutableState<String>,
    onResult: (club.telvilix.vpn.wallet.AuthApi.AuthResult) -> Unit,
    mapError: (AppLanguage, String?) -> String,
) {
    val currentMode = mode.value
    // Registering does not sign in; on success it only sets mode to "code", so the next submit
    // calls emailVerify.
    if (currentMode == "register") {
        AuthApi.emailRegister(email.value, password.value).fold(
            onSuccess = { busy.value = false; mode.value = "code" },
            onFailure = { busy.value = false; error.value = mapError(lang, it.message) },
        )
    } else if (currentMode == "code") {
        AuthApi.emailVerify(email.value, code.value).fold(
            onSuccess = { busy.value = false; onResult(it) },
            onFailure = { busy.value = false; error.value = mapError(lang, it.message) },
        )
    } else {
        // Any other mode, including an empty or unknown value, falls through to password login.
        AuthApi.emailLogin(email.value, password.value).fold(
            onSuccess = { busy.value = false; onResult(it) },
            onFailure = { busy.value = false; error.value = mapError(lang, it.message) },
        )
    }
}
