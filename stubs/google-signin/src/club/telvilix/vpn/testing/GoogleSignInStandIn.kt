/*
 * STAND-IN for Google's sign-in service (Play services' credential provider and the device's Google
 * accounts), which this machine doesn't have. A Robolectric shadow of the framework's
 * android.credentials.CredentialManager, which Credential Manager asks on Android 14 and later,
 * registered for every test and the start command in src/test/resources/robolectric.properties.
 * By default the device has no Google account, and each request ends as it does on such a phone:
 * TYPE_NO_CREDENTIAL (NoCredentialException in the app). Only a test's own call gives it an account
 * ([account]); it then hands over a Google ID token credential for it, an unsigned token whose claims
 * (sub, email, email_verified, exp) the stand-in back end (stubs/server) reads.
 */
package club.telvilix.vpn.testing

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class GoogleSignInStandIn {
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = account
        executor.execute {
            if (email == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, null as String?))
            } else {
                val google = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken(email)).build()
                callback.onResult(GetCredentialResponse(Credential(google.type, google.data)))
            }
        }
    }

    companion object {
        /** The Google account on the device: none unless a test sets one (it stays for the JVM's later tests). */
        @JvmStatic
        var account: String? = null

        private fun idToken(email: String): String {
            fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
            val exp = System.currentTimeMillis() / 1000 + 3600
            return part("""{"alg":"none"}""") + "." +
                part("""{"sub":"$email","email":"$email","email_verified":true,"exp":$exp}""") + "."
        }
    }
}
