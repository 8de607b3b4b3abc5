package club.telvilix.vpn.ui

import android.app.Activity
import android.app.Application
import android.net.Uri
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.data.SecurePrefs
import club.telvilix.vpn.telegramAuthSucceeded
import club.telvilix.vpn.testing.StubServer
import club.telvilix.vpn.wallet.AuthApi
import club.telvilix.vpn.wallet.AuthManager
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TelegramLoginTest {
    @get:Rule(order = 0) val setup = AccountTestSetup()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var session: AuthApi.AuthResult? = null
    private var error: String? = null

    /** Shows the screen as the gate does; returns the nonce from the tg:// link it opens. */
    private fun openScreen(): String {
        compose.setContent {
            EZclubTheme {
                val activity = LocalContext.current as Activity
                val scope = rememberCoroutineScope()
                TelegramLoginScreen(
                    onAuthResult = { result -> scope.launch { telegramAuthSucceeded(activity, result!!); session = result } },
                    onError = { error = it },
                    onDismiss = {},
                )
            }
        }
        var link: Uri? = null
        compose.waitUntil(15_000) { link = shadowOf(app).nextStartedActivity?.data; link != null }
        // A link with start=auth_abc yields abc.
        return link!!.getQueryParameter("start")!!.removePrefix("auth_")
    }

    @Test
    fun signInCompletesOnceTheBotConfirmsTheNonce() {
        val nonce = openScreen()
        // The remainder keeps the Telegram id within nine digits, and the clock makes it differ
        // from run to run.
        StubServer.admin("POST", "/__stub/telegram/confirm", """{"nonce":"$nonce","telegram_id":"${System.nanoTime() % 1_000_000_000}"}""")
        compose.waitUntil(30_000) { session != null }
        // The JWT stored in secure prefs must be the token from the confirmed session.
        assertEquals(session!!.token, SecurePrefs.getAuthJwt(app))
        assertTrue(AuthManager.loggedIn.value)
    }

    @Test
    fun expiredNonceShowsItsMessage() {
        val nonce = openScreen()
        StubServer.admin("POST", "/__stub/telegram/expire", """{"nonce":"$nonce"}""")
        compose.waitUntil(30_000) { error != null }
        assertEquals("Session expired. Try again.", error)
    }
}
