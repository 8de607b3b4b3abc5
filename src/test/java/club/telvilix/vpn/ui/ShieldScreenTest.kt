/*
 * Drives the Shield tab under Robolectric. The manual domain check must give a BLOCK or ALLOW
 * verdict, blank input must keep it disabled, a free account's switch must stay off, and a
 * blocklist sync must store a version and skip an unchanged list. The data store keeps its values
 * across tests in the sandbox, so each screen test writes the Shield flag it needs before
 * composing; openManualCheck stores it as on, so the tab opens enabled.
 */
package club.telvilix.vpn.ui

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.data.ShieldClient
import club.telvilix.vpn.data.VpnPrefs
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The 3000dp-tall screen qualifier gives the whole tab vertical room, so the tests can click lower
 * controls without scrolling to them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h3000dp")
class ShieldScreenTest {
    /**
     * Order 0 makes the account setup the outer rule, so it runs before the compose rule sets up
     * its host.
     */
    @get:Rule(order = 0) val setup = AccountTestSetup()
    @get:Rule(order = 1) val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Polls for up to 30 seconds for any node whose text contains the given text, so a verdict
     * line that carries more words still matches.
     */
    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Shows the tab with Shield on and the manual check open, once the back end's health is in. */
    private fun openManualCheck() {
        runBlocking { VpnPrefs.setShieldEnabled(app, true) }
        compose.setContent { EZclubTheme { ShieldScreen {} } }
        compose.onNodeWithText("Run a manual check").performClick()
        compose.onNodeWithText("dApp domain, e.g. app.example.io").performTextReplacement("example.org")
        // The assertion throws while the button is disabled, and runCatching turns that into the
        // Boolean that waitUntil polls.
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithText("Inspect domain").assertIsEnabled() }.isSuccess }
    }

    private fun inspectDomain(domain: String) {
        compose.onNodeWithText("dApp domain, e.g. app.example.io").performTextReplacement(domain)
        compose.onNodeWithText("Inspect domain").performClick()
    }

    @Test
    fun domainOnTheBlocklistIsBlockedAndACleanOneAllowed() {
        openManualCheck()
        inspectDomain("claim-wallet.example")
        waitForText("claim-wallet.example is on the Shield blocklist")
        compose.onAllNodesWithText("BLOCK").fetchSemanticsNodes().let { assertTrue(it.isNotEmpty()) }

        inspectDomain("example.org")
        waitForText("Not on the blocklist")
        compose.onAllNodesWithText("ALLOW").fetchSemanticsNodes().let { assertTrue(it.isNotEmpty()) }
    }

    @Test
    fun emptyDomainFieldIsRefused() {
        openManualCheck()
        // Three spaces count as empty: the button must stay disabled even though the field holds
        // characters.
        compose.onNodeWithText("dApp domain, e.g. app.example.io").performTextReplacement("   ")
        compose.onNodeWithText("Inspect domain").assertIsNotEnabled()
    }

    @Test
    fun freeAccountCannotTurnShieldOn() {
        // The data store outlives a test in its sandbox: start from Shield off.
        runBlocking { VpnPrefs.setShieldEnabled(app, false) }
        compose.setContent { EZclubTheme { ShieldScreen {} } }
        compose.onNode(isToggleable()).performClick()
        waitForText("Shield is a Premium feature")
        compose.onNode(isToggleable()).assertIsOff()
        // The stored flag must still be false after the refusal, not only the switch on screen.
        assertFalse(runBlocking { VpnPrefs.getShieldEnabled(app).first() })
    }

    @Test
    fun blocklistSyncStoresANewVersionAndSkipsAnUnchangedOne() = runBlocking {
        assertTrue(ShieldClient.syncBlocklist(app))
        // The sync records its version under the key version in the shield_blocklist preferences,
        // and the test expects a 16-character value there.
        val version = app.getSharedPreferences("shield_blocklist", Context.MODE_PRIVATE).getString("version", "")
        assertEquals(16, version!!.length)
        assertTrue(File(app.cacheDir, "shield-blocklist.txt").readText().contains("claim-wallet.example"))
        // A second sync of the same list returns false, which is the skip case.
        assertFalse(ShieldClient.syncBlocklist(app))
    }
}
