/*
 * Drives CabinetScreen against the stub back end with a real signed-in account. The test registers
 * and verifies an email, completes the login, links a Telegram identity through the server's admin
 * confirm route, and checks that the screen lists both identities. It then removes Telegram on the
 * server, leaving the email as the only identity. Next it checks that confirming an unlink of the
 * email is refused. Finally it checks that logging out clears the stored JWT and the logged-in
 * flag.
 */
package club.telvilix.vpn.ui

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.data.SecurePrefs
import club.telvilix.vpn.testing.StubServer
import club.telvilix.vpn.wallet.AuthApi
import club.telvilix.vpn.wallet.AuthManager
import club.telvilix.vpn.wallet.startTelegram
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CabinetScreenTest {
    /**
     * Order 0 puts the key store, the host activity declaration and the back end in place before
     * the order 1 compose rule launches its activity.
     */
    @get:Rule(order = 0) val setup = AccountTestSetup()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun showsIdentitiesRefusesUnlinkingTheLastAndLogsOut() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The nanoTime suffix gives each run an unused email, because ensureStarted may reuse a
        // server that is already listening and still holds earlier accounts.
        val email = "cab${System.nanoTime()}@mail.example"
        // The modulus caps the suffix at five digits.
        val telegramUser = "cab${System.nanoTime() % 100_000}"
        // A signed-in account with an email and a Telegram identity.
        val jwt = runBlocking {
            AuthApi.emailRegister(email, "correct horse").getOrThrow()
            val session = AuthApi.emailVerify(email, mailedCode(email)).getOrThrow()
            AuthManager.completeLogin(app, session)
            val nonce = AuthApi.startTelegram(true, session.token).nonce
            StubServer.admin("POST", "/__stub/telegram/confirm", """{"nonce":"$nonce","telegram_id":"7","username":"$telegramUser"}""")
            session.token
        }
        compose.setContent {
            EZclubTheme {
                CabinetScreen(false, 0L, "", false, emptyList(), {}, {}, 0L, 0L, "member@app.example", {})
            }
        }
        compose.waitForText("@$telegramUser")
        compose.onNodeWithText(email).assertExists()

        // Telegram is unlinked elsewhere; the screen still offers to unlink the email, its last identity.
        runBlocking { AuthApi.unlink(jwt, "telegram").getOrThrow() }
        // Clicks the first "Unlink" in the list. The confirming "Unlink" is then matched through
        // its dialog ancestor, so the list's button is not matched a second time.
        compose.onAllNodesWithText("Unlink").onFirst().performScrollTo().performClick()
        compose.onNode(hasText("Unlink") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("Can't unlink your only login method")

        compose.onNodeWithText("Log out").performScrollTo().performClick()
        // The JWT is polled for up to 15 s rather than checked once right after the click.
        compose.waitUntil(15_000) { SecurePrefs.getAuthJwt(app) == null }
        assertFalse(AuthManager.loggedIn.value)
    }
}
