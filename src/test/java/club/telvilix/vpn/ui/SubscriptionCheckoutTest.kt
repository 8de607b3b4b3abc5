/*
 * Exercises the subscription checkout against StubServer. A freshly signed-in account taps
 * Subscribe, and the test reads the payment page id from the activity the screen launches. It then
 * completes the payment through the server's admin route or leaves it pending. Completion must end
 * with the plan active and the account's VPN key set as the active profile, while a pending
 * payment must leave the free plan. A separate test checks that a Google Play answer of unpaid
 * keeps the plan inactive.
 */
package club.telvilix.vpn.ui

import android.app.Application
import android.util.Base64
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.data.ProfileRepository
import club.telvilix.vpn.data.SecurePrefs
import club.telvilix.vpn.data.SubscriptionManager
import club.telvilix.vpn.testing.StubServer
import club.telvilix.vpn.wallet.AuthApi
import club.telvilix.vpn.wallet.SubscriptionGate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubscriptionCheckoutTest {
    @get:Rule(order = 0) val setup = AccountTestSetup()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private lateinit var jwt: String

    /** Signs a fresh account in, subscribes on the screen and returns the id of the opened payment page. */
    private fun subscribeAndOpenPage(): String {
        // The data store outlives a test.
        runBlocking { SubscriptionManager.setExpireAt(app, 0L) }
        // A nanosecond-stamped subject makes each call sign in a new account, so no plan from an
        // earlier test carries over.
        val claims = """{"sub":"subs${System.nanoTime()}"}""".toByteArray()
        // The token has three dot-separated parts in JWT form; only the middle claims segment is
        // built here, URL-safe and unpadded.
        val idToken = "e30." + Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".sig"
        jwt = runBlocking { AuthApi.loginGoogle(idToken).getOrThrow().token }
        // Saved so the subscription screen finds a signed-in session.
        SecurePrefs.saveAuthJwt(app, jwt)
        compose.setContent { EZclubTheme { SubscriptionScreen() } }
        compose.onNodeWithText("Subscribe · \$5").performScrollTo().performClick()
        var page: String? = null
        // Robolectric records the activities the app starts. The checkout opens its payment page
        // that way, and the loop waits until one appears.
        compose.waitUntil(15_000) {
            page = shadowOf(app).nextStartedActivity?.dataString
            page != null
        }
        // For a URL ending in /__stub/pay/abc, this returns abc.
        return page!!.substringAfter("/__stub/pay/")
    }

    private fun accountKey() = runBlocking { AuthApi.getAccount(jwt).getOrThrow().vpnKey!! }

    /**
     * Finds the stored profile whose VLESS URI equals the key the back end gives this account, or
     * null if there is none.
     */
    private fun profileWithAccountKey() = runBlocking { ProfileRepository.getProfiles(app).first() }.find { it.vlessUri == accountKey() }

    @Test
    fun completedPaymentActivatesThePlanAndItsKey() {
        StubServer.admin("POST", "/__stub/pay/${subscribeAndOpenPage()}/complete")
        compose.waitUntil(30_000) {
            // True only when that profile exists and its id is the active profile id; a missing
            // profile makes the chain null, which does not equal true.
            profileWithAccountKey()?.id?.let { it == runBlocking { ProfileRepository.getActiveProfileId(app).first() } } == true
        }
        assertTrue(runBlocking { SubscriptionManager.isActive(app).first() })
        assertTrue(SubscriptionGate.hasActiveSubscription(app))
    }

    @Test
    fun pendingPaymentLeavesTheFreePlan() {
        subscribeAndOpenPage()
        // Past the first status poll, the payment is still pending.
        Thread.sleep(6_000)
        compose.onNodeWithText("Processing…").assertExists()
        assertFalse(runBlocking { SubscriptionManager.isActive(app).first() })
        assertNull(profileWithAccountKey())
        // Refreshes the entitlement from the account before asking the gate, so the false answer
        // follows a fresh lookup.
        runBlocking { SubscriptionGate.refreshAccountEntitlement(app) }
        assertFalse(SubscriptionGate.hasActiveSubscription(app))
    }

    @Test
    fun googlePlayBillingAnswersUnpaid() {
        runBlocking { SubscriptionManager.setExpireAt(app, 0L) }
        // Shows the sheet on its own, with a null first argument and no-op callbacks.
        compose.setContent { EZclubTheme { PaymentSheet(null, {}, {}) } }
        compose.onNodeWithText("Google Play").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Try again").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(runBlocking { SubscriptionManager.isActive(app).first() })
    }
}
