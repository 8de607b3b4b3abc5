package club.telvilix.vpn

import club.telvilix.vpn.ui.googleSignIn
import club.telvilix.vpn.wallet.AuthApi
import club.telvilix.vpn.wallet.AuthManager

// gateError reports a failed sign-in or login step to the caller's gate screen.
suspend fun MainActivity.runGoogleLogin(gateError: (String?) -> Unit) {
    // gateError runs only when sign-in or the login call fails; its message may be null.
    googleSignIn(this).fold(
        onSuccess = { idToken ->
            AuthApi.loginGoogle(idToken).fold(
                onSuccess = { res -> AuthManager.completeLogin(this, res) },
                onFailure = { gateError(it.message) },
            )
        },
        onFailure = { gateError(it.message) },
    )
}
