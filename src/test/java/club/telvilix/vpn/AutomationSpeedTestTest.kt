/*
 * Drives MainActivity's automation speed test through intent extras and reads the outcome from
 * Robolectric's captured log. One test runs a direct test against a local NDT7 stub and parses the
 * key=value pairs of the result line. The other checks that a download URL without an upload URL
 * is refused with a warning, and that no test starts.
 */
package club.telvilix.vpn

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.testing.AppTestRunner
import club.telvilix.vpn.testing.Ndt7StubServer
import club.telvilix.vpn.testing.ShadowNetworkLookup
import club.telvilix.vpn.testing.giveDeviceWifi
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowNetworkLookup::class])
class AutomationSpeedTestTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun debugBuild() {
        // The automation extras are honoured only for a debuggable app, so the flag is set before
        // every launch here.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }

    /**
     * Returns the first captured log message starting with prefix, or null if none does.
     */
    private fun logLine(prefix: String): String? = ShadowLog.getLogs().map { it.msg }.firstOrNull { it.startsWith(prefix) }

    @Test
    fun directSpeedTestWithTheUrlExtrasReportsDownloadAndUploadRates() {
        giveDeviceWifi(app)
        Ndt7StubServer(testSeconds = 2).use { stub ->
            ActivityScenario.launch<MainActivity>(
                Intent(app, MainActivity::class.java).putExtra("speedtest", "direct")
                    .putExtra("speedtest_download_url", stub.downloadUrl)
                    .putExtra("speedtest_upload_url", stub.uploadUrl)
            )
            // Each round idles the main looper by 100 ms of virtual time and also sleeps 100 ms of
            // real time, so both posted UI work and the real socket traffic to the stub can
            // advance. The wait gives up after 90 s.
            val deadline = System.currentTimeMillis() + 90_000
            while (logLine("AUTOMATION_SPEEDTEST_RESULT") == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            val result = logLine("AUTOMATION_SPEEDTEST_RESULT") ?: error("no result line")
            // Collects word=non-space pairs; for example "transport=direct direct_down=12.5" gives
            // transport to direct and direct_down to 12.5. getValue throws if a figure is missing.
            val figures = Regex("(\\w+)=(\\S+)").findAll(result).associate { it.groupValues[1] to it.groupValues[2] }
            assertEquals("direct", figures["transport"])
            assertTrue(result, figures.getValue("direct_down").toDouble() > 0.0)
            assertTrue(result, figures.getValue("direct_up").toDouble() > 0.0)
        }
    }

    @Test
    fun downloadUrlWithoutUploadUrlIsIgnoredWithAWarning() {
        // Port 9 on localhost is only a target URL; without an upload URL the activity must never
        // use it.
        ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).putExtra("speedtest_download_url", "ws://127.0.0.1:9/ndt/v7/download")
        )
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(logLine("Ignoring incomplete automation speedtest locate override") != null)
        assertTrue(logLine("AUTOMATION_SPEEDTEST_START") == null)
    }
}
