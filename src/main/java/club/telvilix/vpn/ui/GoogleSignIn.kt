/*
 * Requests a Google ID token through the Credential Manager and returns it inside a Result, so
 * callers get the token string or the thrown failure instead of an exception. It offers every
 * Google account on the device, not only ones already authorized, and shows the system picker tied
 * to the given activity.
 */
package club.telvilix.vpn.ui

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

suspend fun googleSignIn(activity: Activity): Result<String> {
    if ("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com".isBlank()) {
        return Result.failure(Exception("google_not_configured"))
    }

    return try {
        val googleIdOption = GetGoogleIdOption.Builder()
            .setServerClientId("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .setFilterByAuthorizedAccounts(false)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        val credentialManager = CredentialManager.create(activity)
        val result = credentialManager.getCredential(activity, request)
        val credential = result.credential

        // Other credential types become a failure instead of being parsed.
        if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
            Result.success(googleIdTokenCredential.idToken)
        } else {
            Result.failure(Exception("unexpected_credential_type"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
