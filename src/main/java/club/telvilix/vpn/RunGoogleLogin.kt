package club.telvilix.vpn

import android.widget.Toast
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

/** The gate's Google button: Google sign-in, then login; a failure is shown as a toast. */
suspend fun welcomeGateConnect(activity: MainActivity) {
    activity.runGoogleLogin { msg -> Toast.makeText(activity, msg ?: "Login failed", Toast.LENGTH_LONG).show() }
}
