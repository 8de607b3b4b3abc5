/*
 * Exercises SettingsSheet with a preference store that is cleared before each test. Every change
 * is made through the UI and then read back from VpnPrefs by polling. The tests cover the kill
 * switch, protocol and DNS choices, and refusal of a custom DNS that is not an address. They also
 * cover split tunnelling over launcher apps installed in the shadow package manager, switching the
 * language, and the intent a settings restart sends to the VPN service.
 */
package club.telvilix.vpn.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.data.ezclubDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsSheetTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // The compose host activity must be declared before createComposeRule starts it.
    @get:Rule(order = 0) val host = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // addOrUpdateActivity replaces any earlier entry with the same name, so repeating
                // it for each test leaves a single declaration.
                shadowOf(app.packageManager).addOrUpdateActivity(
                    ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName },
                )
                base.evaluate()
            }
        }
    }
    @get:Rule(order = 1) val compose = createComposeRule()

    @Before
    fun clearSettings() = runBlocking<Unit> { app.ezclubDataStore.edit { it.clear() } }

    private fun showSheet() = compose.setContent {
        EZclubTheme { SettingsSheet({}, {}, false, HomeModePreset.AUTO, {}) }
    }

    /**
     * Reads the flow's first value on each check, for up to 10 s. If the value never matches,
     * waitUntil throws and the test fails.
     */
    private fun <T> awaitPref(flow: Flow<T>, expected: T) =
        compose.waitUntil(10_000) { runBlocking { flow.first() } == expected }

    /**
     * Scrolls before clicking, so rows further down the sheet can be reached.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun protocolDnsAndLeakProtectionAreSaved() {
        showSheet()
        click("Leak protection")
        awaitPref(VpnPrefs.getKillSwitch(app), true)
        click("Advanced")
        click("Auto")
        // The "PRISM Air" label is expected to be saved as the protocol id "xhttp".
        click("PRISM Air")
        awaitPref(VpnPrefs.getProtocol(app), "xhttp")
        click("Google")
        awaitPref(VpnPrefs.getDnsProvider(app), "google")
    }

    @Test
    fun customDnsThatIsNotAnAddressIsRefused() {
        // Stored before the sheet is shown, so the sheet opens with the custom DNS choice already
        // active.
        runBlocking { VpnPrefs.setDnsProvider(app, "custom") }
        showSheet()
        click("Advanced")
        // The field is found by its current text and replaced with a host name. Save must refuse
        // it with the toast and write nothing.
        compose.onNodeWithText("1.1.1.1,1.0.0.1").performScrollTo().performTextReplacement("dns.example")
        click("Save")
        assertEquals("Enter DNS server IP addresses, e.g. 1.1.1.1", ShadowToast.getTextOfLatestToast())
        // The stored custom DNS still holds what the cleared store returns, which shows the
        // refused value was not saved.
        assertEquals("", runBlocking { VpnPrefs.getCustomDns(app).first() })
        compose.onNodeWithText("dns.example").performTextReplacement("9.9.9.9, 2620:fe::fe")
        click("Save")
        awaitPref(VpnPrefs.getCustomDns(app), "9.9.9.9,2620:fe::fe")
    }

    @Test
    fun splitTunnellingListsLauncherAppsAndSavesTheChosenOnes() {
        val pm = shadowOf(app.packageManager)
        // Each package gets an activity with an ACTION_MAIN and CATEGORY_LAUNCHER filter, which
        // should make the chooser list it under its nonLocalizedLabel.
        listOf("com.example.bank" to "Example Bank", "com.example.maps" to "Example Maps").forEach { (pkg, label) ->
            val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
            val activity = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(activity)
            pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        showSheet()
        click("Advanced")
        click("Apps outside VPN")
        // Turning on "Apps outside VPN" is expected to store the mode "exclude".
        awaitPref(VpnPrefs.getSplitTunnelMode(app), "exclude")
        click("Choose")
        // Waits for the second app, so the list has loaded before the first one is tapped.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Example Maps").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Example Bank").performClick()
        compose.onNodeWithText("Save").performClick()
        // Only the tapped package should be saved, as a set of package names.
        awaitPref(VpnPrefs.getSplitTunnelApps(app), setOf("com.example.bank"))
    }

    @Test
    fun choosingALanguageTranslatesTheSheet() {
        showSheet()
        // The field shows the stored id until a language is picked, so it is found by its title.
        click("App language")
        // Picking the Russian entry is expected to store the id "ru" and then render the sheet's
        // title in Russian.
        click("Русский")
        awaitPref(VpnPrefs.getLanguage(app), "ru")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Настройки").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aSettingsRestartSendsTheStoredSelectionToTheService() {
        // Stores a protocol and a relay route, then runs the restart synchronously. Afterwards the
        // test reads the service intent the restart started.
        runBlocking {
            VpnPrefs.setProtocol(app, "prism-bolt")
            VpnPrefs.setRuRelay(app, "sc-strict")
            restartVpnForSettingsChange(app, "VPN reconnected")
        }
        // The relay route carries only "auto", so the stored protocol is normalized to it.
        val intent = shadowOf(app).nextStartedService
        assertEquals("club.telvilix.vpn.CONNECT", intent.action)
        assertEquals("auto", intent.getStringExtra("protocol"))
        assertEquals("sc-strict", intent.getStringExtra("route"))
        assertEquals("VPN reconnected", ShadowToast.getTextOfLatestToast())
    }
}
