/*
 * Walks EmailAuthScreen's register flow against the stub back end. The test enters a fresh email
 * and password, asks for a code, and reads the mailed code through the admin mailbox route. It
 * first submits a wrong code to see the error. It then enters the right code, and the screen's
 * result goes to emailAuthSucceeded. Finally it checks that the stored JWT and the active
 * profile's VLESS URI match the returned session.
 */
package club.telvilix.vpn.ui

import android.app.Activity
import android.app.Application
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.data.ProfileRepository
import club.telvilix.vpn.data.SecurePrefs
import club.telvilix.vpn.emailAuthSucceeded
import club.telvilix.vpn.wallet.AuthApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EmailSignUpTest {
    @get:Rule(order = 0) val setup = AccountTestSetup()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun signUpWithTheMailedCodeCompletesTheLogin() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val email = "user${System.nanoTime()}@mail.example"
        // Set inside the coroutine started by onAuthResult, only after emailAuthSucceeded returns.
        // The test polls it to know when the login has finished.
        var session: AuthApi.AuthResult? = null
        compose.setContent {
            EZclubTheme {
                // emailAuthSucceeded takes an Activity, and here the current context is the
                // compose rule's host activity.
                val activity = LocalContext.current as Activity
                val scope = rememberCoroutineScope()
                EmailAuthScreen(
                    onAuthResult = { result -> scope.launch { emailAuthSucceeded(activity, result); session = result } },
                    onError = {},
                    onDismiss = {},
                )
            }
        }
        compose.onNodeWithText("Register").performClick()
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput("correct horse")
        compose.onNodeWithText("SEND CODE").performClick()
        compose.waitForText("CONFIRM & CREATE")

        val code = mailedCode(email)
        // Always differs from the mailed code. If the mail carried "000000", the test enters
        // "111111"; otherwise it enters "000000".
        compose.onNodeWithText("Confirmation code").performTextInput(if (code == "000000") "111111" else "000000")
        compose.onNodeWithText("CONFIRM & CREATE").performClick()
        compose.waitForText("Wrong code — try again.")

        // The field is cleared first because performTextInput adds to any text already there.
        compose.onNodeWithText("Confirmation code").performTextClearance()
        compose.onNodeWithText("Confirmation code").performTextInput(code)
        compose.onNodeWithText("CONFIRM & CREATE").performClick()
        compose.waitUntil(15_000) { session != null }

        // Both expected values come from the session the screen reported, so this checks what
        // emailAuthSucceeded stored.
        assertEquals(session!!.token, SecurePrefs.getAuthJwt(app))
        val active = runBlocking { ProfileRepository.getActiveProfile(app).first() }
        assertEquals(session!!.vpnKey, active?.vlessUri)
    }
}
