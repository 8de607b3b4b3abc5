/*
 * Launches the full MainActivity under AppTestRunner on a fixed screen size and drives the Google
 * buttons. GoogleSignInStandIn.account decides which account, if any, the sign-in returns. Each
 * test starts signed out, with no account and the stub back end running. One test expects a "Login
 * failed" toast. One expects a sign-in that reaches the main screen and stores a JWT. One links a
 * Google address to an email account and sees that address listed.
 */
package club.telvilix.vpn.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.MainActivity
import club.telvilix.vpn.data.SecurePrefs
import club.telvilix.vpn.testing.AppTestRunner
import club.telvilix.vpn.testing.GoogleSignInStandIn
import club.telvilix.vpn.testing.StubServer
import club.telvilix.vpn.wallet.AuthApi
import club.telvilix.vpn.wallet.AuthManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GoogleSignInTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun signedOutWithoutAGoogleAccount() {
        // The account and the login both persist between tests, so they are reset here before
        // every test.
        GoogleSignInStandIn.account = null
        StubServer.ensureStarted()
        runBlocking { AuthManager.logout(app) }
    }

    @Test
    fun withoutAGoogleAccountTheGateSaysTheLoginFailed() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Continue with Google").performClick()
        // The loop idles the main looper on each poll before reading the latest toast, so a toast
        // posted there can show up.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Continue with Google").assertExists()
    }

    @Test
    fun googleAccountSignsInToTheMainScreen() {
        // The nanoTime suffix gives each run a new Google address.
        GoogleSignInStandIn.account = "g${System.nanoTime()}@gmail.example"
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Continue with Google").performClick()
        compose.waitForText("Connect")
        assertEquals(true, SecurePrefs.getAuthJwt(app) != null)
    }

    @Test
    fun linkGoogleAddsTheIdentityInTheAccountTab() {
        val email = "link${System.nanoTime()}@mail.example"
        runBlocking {
            AuthApi.emailRegister(email, "correct horse").getOrThrow()
            // Signs in with an email account first, so that "Link Google" later attaches the
            // Google address to that account.
            AuthManager.completeLogin(app, AuthApi.emailVerify(email, mailedCode(email)).getOrThrow())
        }
        val google = "g${System.nanoTime()}@gmail.example"
        GoogleSignInStandIn.account = google
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Account").performClick()
        compose.onNodeWithText("Link Google").performScrollTo().performClick()
        compose.waitForText(google)
    }
}
