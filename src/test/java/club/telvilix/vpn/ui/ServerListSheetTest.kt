/*
 * Checks ServerListSheet against the catalogue served by the stub back end. Tests replace that
 * catalogue by writing StubServer.catalogFile and delete the file afterwards. showSheet refreshes
 * the catalogue, waits until it holds "nl", sets the auto-server preference and shows the sheet.
 * It records each picked id and applies the pick as Home does. The tests cover three cases: the
 * served list replacing the bundled one while a malformed list is ignored, subscription servers
 * locked for a free account, and auto-select skipping a server the account cannot use.
 */
package club.telvilix.vpn.ui

import android.app.Application
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.data.RemoteServerCatalog
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.testing.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServerListSheetTest {
    @get:Rule(order = 0) val setup = AccountTestSetup()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Ids handed to the pick callback, in click order. The free-account test expects only the one
     * server it could pick.
     */
    private val picked = mutableListOf<String>()

    /** Loads the stand-in's catalogue ("nl" is not in the bundled list), then shows the list as Home does. */
    private fun showSheet(autoServer: Boolean = false, shown: String = "Ashburn") {
        // The refresh is not awaited here, so readiness is polled on RemoteServerCatalog.servers.
        RemoteServerCatalog.manualRefresh(app)
        compose.waitUntil(15_000) { RemoteServerCatalog.servers.value.any { it.id == "nl" } }
        runBlocking { VpnPrefs.setAutoServer(app, autoServer) }
        compose.setContent {
            EZclubTheme {
                val scope = rememberCoroutineScope()
                ServerListSheet("nl", {}) { server ->
                    picked += server.id
                    scope.launch { applySelectedServer(app, server, VpnState.DISCONNECTED, AppLanguage.EN) }
                }
            }
        }
        // The wait is on the text passed in rather than always on "Ashburn", so the auto-select
        // test can wait for its recommended server.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun catalogueFromTheServerReplacesTheBundledListAndABrokenOneIsIgnored() {
        showSheet()
        compose.onNodeWithText("Amsterdam 1").assertExists()
        compose.onNodeWithText("Dusseldorf").assertDoesNotExist()
        // Valid JSON with one entry that is not a server: the whole list is discarded.
        StubServer.catalogFile.writeText(
            """{"version":"9","servers":[{"id":"x1","host":"127.0.0.1","city":"Brokenville","country_code":"NL"},7]}""",
        )
        // The finally block deletes the file even if the refresh throws, so later requests get the
        // server's built-in catalogue again.
        try {
            RemoteServerCatalog.manualRefresh(app)
            // A fixed 2 s pause gives the refresh time to run before the test checks that the list
            // is unchanged.
            Thread.sleep(2_000)
        } finally {
            StubServer.catalogFile.delete()
        }
        compose.onNodeWithText("Brokenville").assertDoesNotExist()
        compose.onNodeWithText("Amsterdam 1").assertExists()
    }

    @Test
    fun freeAccountPicksTheFreeServerAndSeesSubscriptionServersLocked() {
        showSheet()
        compose.onNodeWithText("Ashburn").performClick()
        // Clicking the subscription server only shows a toast and records no pick, so picked stays
        // empty until Frankfurt 2 is clicked.
        assertEquals(true, ShadowToast.getTextOfLatestToast()?.startsWith("Premium required"))
        compose.onNodeWithText("Frankfurt 2").performClick()
        // The selection is saved from a launched coroutine, so the stored id is polled.
        compose.waitUntil(5_000) { runBlocking { VpnPrefs.getSelectedServer(app).first() } == "de-fra-free" }
        assertEquals(listOf("de-fra-free"), picked)
    }

    @Test
    fun autoSelectRecommendsAServerTheFreeAccountCanUse() {
        // The subscription server is the faster one: the free server's host does not resolve.
        StubServer.catalogFile.writeText(
            """{"servers":[{"id":"nl","host":"127.0.0.1","city":"Amsterdam","country_code":"NL"},""" +
                """{"id":"de-fra-free","host":"free.invalid","city":"Frankfurt","country_code":"DE"}]}""",
        )
        try {
            RemoteServerCatalog.manualRefresh(app)
            // Waits for exactly this file's two servers. showSheet's own wait for "nl" would also
            // pass on the catalogue loaded earlier.
            compose.waitUntil(15_000) { RemoteServerCatalog.servers.value.size == 2 }
            showSheet(autoServer = true, shown = "Frankfurt 2")
        } finally {
            StubServer.catalogFile.delete()
        }
        // Auto-select shows Frankfurt 2 rather than Amsterdam 1, even though only Amsterdam's host
        // resolves. So the recommendation stays among servers the free account may use.
        compose.onNodeWithText("Amsterdam 1").assertDoesNotExist()
    }
}
