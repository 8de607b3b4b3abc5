/*
 * Exercises MainActivity end to end under Robolectric: the sign-in gate, connecting with VPN
 * consent, free versus subscription servers, key import by deep link, refusal of debug extras in a
 * release build, profile deletion and the quick-settings tile. Started services are observed
 * through the shadow application's queue and toasts through ShadowToast. Stored results are read
 * back through VpnPrefs and ProfileRepository. Each test starts signed out, and most sign in after
 * loading the server catalogue from StubServer.
 */
package club.telvilix.vpn

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.test.espresso.Espresso
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.data.ProfileRepository
import club.telvilix.vpn.data.RemoteServerCatalog
import club.telvilix.vpn.data.SecurePrefs
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.data.VpnProfile
import club.telvilix.vpn.data.ezclubDataStore
import club.telvilix.vpn.testing.AppTestRunner
import club.telvilix.vpn.testing.StubServer
import club.telvilix.vpn.vpn.PrismVpnTileService
import club.telvilix.vpn.vpn.VpnRuntimeBridge
import club.telvilix.vpn.vpn.VpnRuntimeSnapshot
import club.telvilix.vpn.wallet.AuthManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(AppTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A complete VLESS key with reality parameters, shared by the deep-link import and
     * profile-deletion tests.
     */
    private val key = "vless://0b1f6b3a-7c2e-4a4e-9a53-1f0e6c1d2b3c@vpn.service.example:443?security=reality&sni=www.example.com#Deep"

    /**
     * Polls read up to 100 times, idling the main looper and sleeping 100 ms between tries, and
     * returns the first value that done accepts. On timeout it returns one last read instead of
     * failing, so the caller's assertion reports the mismatch.
     */
    private fun <T> eventually(read: suspend () -> T, done: (T) -> Boolean): T = runBlocking {
        repeat(100) {
            read().let { if (done(it)) return@runBlocking it }
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
        read()
    }

    @Before
    fun signedOut() = runBlocking { AuthManager.logout(app) }

    private fun signIn() {
        // The main screen measures latency to the catalogue's servers: load the stand-in's (all on 127.0.0.1).
        StubServer.ensureStarted()
        RemoteServerCatalog.manualRefresh(app)
        eventually({ RemoteServerCatalog.servers.value }) { list -> list.isNotEmpty() && list.all { it.host == "127.0.0.1" } }
        // Storing a session JWT and refreshing AuthManager signs the user in without going through
        // the welcome gate's UI.
        SecurePrefs.saveAuthJwt(app, "session-token")
        AuthManager.refresh(app)
    }

    @Test
    fun newUserSeesTheWelcomeGate() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Continue with Telegram").assertExists()
    }

    @Test
    fun connectAsksForVpnPermissionThenStartsTheServiceOnTheFreeServer() {
        signIn()
        runBlocking { VpnPrefs.setSelectedServer(app, "de-fra-free"); VpnPrefs.setAutoServer(app, false) }
        // A non-null prepare result means consent is still needed, so the activity must launch
        // this intent for a result before it can start the service.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Connect").performClick()
        scenario.onActivity { activity ->
            val consent = shadowOf(activity).nextStartedActivityForResult
            assertEquals("consent", consent.intent.action)
            // Returning RESULT_OK for the consent intent is what lets the activity go on and start
            // the VPN service.
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        }
        val started = eventually({ shadowOf(app).nextStartedService }) { it != null }
        assertEquals("club.telvilix.vpn.CONNECT", started!!.action)
        assertEquals("de-fra-free", started.getStringExtra("server"))
    }

    @Test
    fun freeAccountOnDefaultSettingsConnectsToTheFastestFreeServer() {
        signIn()
        // Clearing the DataStore returns every setting to its default. A null prepare result means
        // consent is already held, so Connect starts the service without a consent screen.
        runBlocking<Unit> { app.ezclubDataStore.edit { it.clear() } }
        ShadowVpnService.setPrepareResult(null)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Connect").performClick()
        val started = eventually({ shadowOf(app).nextStartedService }) { it != null }
        assertEquals("de-fra-free", started!!.getStringExtra("server"))
    }

    @Test
    fun withAutoSelectTurnedOffInSettingsAFreeAccountPicksAServer() {
        signIn()
        runBlocking<Unit> { app.ezclubDataStore.edit { it.clear() } }
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Settings").performClick()
        // Turning off Auto-select must be persisted before going back, which the eventually call
        // waits for.
        compose.onNodeWithText("Auto-select").performScrollTo().performClick()
        eventually({ VpnPrefs.getAutoServer(app).first() }) { !it }
        Espresso.pressBack()
        // Waits until the settings screen has left the composition before tapping the home
        // screen's server chip.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Auto-select").fetchSemanticsNodes().isEmpty() }
        // The server chip's title is the flag, two spaces and the name, so only a substring match
        // finds it by name.
        compose.onNodeWithText("Amsterdam", substring = true).performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Frankfurt 2").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Frankfurt 2").performClick()
        assertEquals("de-fra-free", eventually({ VpnPrefs.getSelectedServer(app).first() }) { it == "de-fra-free" })
    }

    @Test
    fun subscriptionServerIsBlockedForAFreeAccount() {
        signIn()
        // "nl" is a subscription server; with automatic choice off it stays selected, so Connect
        // must refuse with a toast.
        runBlocking { VpnPrefs.setSelectedServer(app, "nl"); VpnPrefs.setAutoServer(app, false) }
        ShadowVpnService.setPrepareResult(null)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Connect").performClick()
        eventually({ ShadowToast.getTextOfLatestToast() }) { it != null }
        assertEquals("Этот сервер — по подписке. Оформите её во вкладке Subscription", ShadowToast.getTextOfLatestToast())
        // An empty started-service queue shows the refusal also stopped the service start.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun deepLinkKeyIsImportedOnceConfirmed() {
        signIn()
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("ezclub://import/$key"), app, MainActivity::class.java))
        compose.onNodeWithText("Import key?").assertExists()
        compose.onNodeWithText("Import").performClick()
        val active = eventually({ ProfileRepository.getActiveProfile(app).first() }) { it?.vlessUri == key }
        assertEquals(key, active?.vlessUri)
    }

    @Test
    fun releaseBuildIgnoresAnotherAppsAutomationAndDebugExtras() {
        // Unlike the automation tests, this one never sets FLAG_DEBUGGABLE, so both the debug
        // server-selection action and the speedtest extra must be ignored.
        ActivityScenario.launch<MainActivity>(
            Intent(MainActivity.ACTION_DEBUG_SELECT_SERVER, null, app, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_SERVER_ID, "de-fra-free")
                .putExtra("speedtest_download_url", "ws://127.0.0.1:9/ndt/v7/download")
        )
        repeat(5) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
        // The incomplete-URL warning would only be logged if the extra had been read, so its
        // absence shows the extra was skipped entirely.
        assertNull(ShadowLog.getLogs().firstOrNull { it.msg.startsWith("Ignoring incomplete automation") })
        assertNotEquals("de-fra-free", runBlocking { VpnPrefs.getSelectedServer(app).first() })
    }

    @Test
    fun deletingTheActiveProfileInTheProfilesSheetMakesTheFirstLeftActive() {
        signIn()
        val added = VpnProfile(name = "Second", vlessUri = key)
        // Makes the new profile active, so deleting it tests what becomes active afterwards.
        runBlocking { ProfileRepository.addProfile(app, added); ProfileRepository.setActiveProfile(app, added.id) }
        val before = eventually({ ProfileRepository.getProfiles(app).first() }) { it.size >= 2 }
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Account").performClick()
        compose.onNodeWithText("Manage").performScrollTo().performClick()
        // Delete buttons are matched by the position of added in before, which relies on the sheet
        // listing profiles in repository order.
        compose.onAllNodesWithContentDescription("Delete")[before.indexOf(added)].performClick()
        val after = eventually({ ProfileRepository.getProfiles(app).first() }) { it.size == before.size - 1 }
        // List minus removes the first element equal to added, so the remaining profiles must keep
        // their order.
        assertEquals(before - added, after)
        // Once the active profile is deleted, the first profile left in the list becomes active.
        assertEquals(after.first().id, runBlocking { ProfileRepository.getActiveProfileId(app).first() })
    }

    @Test
    fun deepLinkWithoutVlessKeyIsRefused() {
        signIn()
        // A vmess key after the import prefix is refused at once with a toast, and no confirmation
        // dialog is shown.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("ezclub://import/vmess://abc"), app, MainActivity::class.java))
        assertEquals("Key is invalid or expired — import a new one", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Import key?").assertDoesNotExist()
    }

    @Test
    fun quickSettingsTileConnectsAndDisconnects() {
        ShadowVpnService.setPrepareResult(null)
        // The tile service is built directly, with no activity, and its clicks must still start
        // the VPN service.
        val tile = Robolectric.buildService(PrismVpnTileService::class.java).create().get()
        tile.onClick()
        assertEquals("club.telvilix.vpn.CONNECT", eventually({ shadowOf(app).nextStartedService }) { it != null }!!.action)

        // The service's process reports a running tunnel: the next click turns it off.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
            listOf(ActivityManager.RunningAppProcessInfo("club.telvilix.vpn:vpn", 4242, null)),
        )
        // After the process list and the published runtime snapshot both show a running tunnel,
        // the next click must send DISCONNECT.
        VpnRuntimeBridge.publish(app, VpnRuntimeSnapshot(isRunning = true))
        tile.onClick()
        assertEquals("club.telvilix.vpn.DISCONNECT", eventually({ shadowOf(app).nextStartedService }) { it != null }!!.action)
    }
}
