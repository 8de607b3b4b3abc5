/*
 * Runs DiagnosticsScreen's speed test under AppTestRunner, so the app starts as it would on a
 * device, and ShadowNetworkLookup resolves hosts the way the JVM does. Each run gives the device
 * Wi-Fi, starts the test and waits for each expected text in turn. One test seeds the locate cache
 * with the URLs of a local ndt7 stub process, then checks the server name and that the download
 * and upload figures are positive. The other test invalidates the locate and expects the app's
 * error message.
 */
package club.telvilix.vpn.ui

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.data.Ndt7Client
import club.telvilix.vpn.testing.AppTestRunner
import club.telvilix.vpn.testing.Ndt7StubServer
import club.telvilix.vpn.testing.ShadowNetworkLookup
import club.telvilix.vpn.testing.giveDeviceWifi
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowNetworkLookup::class])
class DiagnosticsScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is not annotated as a rule. It runs only inside the RuleChain below, after the activity
     * has been declared.
     */
    val compose = createComposeRule()

    // The host activity of createComposeRule, which the merged manifest would declare.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    /**
     * Each text is awaited in the order given, for up to 60 s each. A text only needs to appear at
     * some point after the previous one was seen.
     */
    private fun startRunAndWaitFor(vararg texts: String) {
        giveDeviceWifi(context)
        compose.setContent { EZclubTheme { DiagnosticsScreen({}) } }
        compose.onNodeWithText("Start test").performClick()
        for (text in texts) {
            compose.waitUntil(60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    // The figure shown right after a pill's label, in screen order.
    private fun pillValue(label: String): Double {
        // Collects the first text of every node that has one, in the order fetchSemanticsNodes
        // returns them. The value is the entry right after the first match of the label. For
        // example, ["DOWNLOAD", "12.3", …] gives 12.3. A neighbour that is not a number throws
        // NumberFormatException.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
        return texts[texts.indexOf(label) + 1].toDouble()
    }

    @Test
    fun tabRunShowsItsStagesAndRatesAgainstTheServerLocateCached() {
        // The stub process gets a test length of 2 s. use() closes it, which stops the process,
        // even when an assertion fails. The cache written next points the run at the stub's URLs
        // and names the server "Loopback", which the test later looks for.
        Ndt7StubServer(testSeconds = 2).use { stub ->
            // The cache an earlier locate leaves (Ndt7Client.writeCachedLocate's keys).
            File(context.cacheDir, "mlab_locate_cache.json").writeText(
                JSONObject().put("", System.currentTimeMillis()).put("downloadUrl", stub.downloadUrl)
                    .put("uploadUrl", stub.uploadUrl).put("server", "Loopback").toString()
            )
            // "Direct path" must appear and then disappear (awaited on the next line) before the
            // figures are read. That marks the stage as finished.
            startRunAndWaitFor("Locating server…", "Direct path")
            compose.waitUntil(60_000) { compose.onAllNodesWithText("Direct path").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Loopback").assertExists()
            assertTrue(pillValue("DOWNLOAD") > 0.0)
            assertTrue(pillValue("UPLOAD") > 0.0)
        }
    }

    @Test
    fun tabRunWithoutALocatedServerEndsInTheAppsMessage() {
        // With the cached locate dropped, the run has no server, so it is expected to end in the
        // app's locate error.
        Ndt7Client.invalidateLocate("test")
        startRunAndWaitFor("Locating server…", "Error: M-Lab locate unavailable")
    }
}
