package club.telvilix.vpn.ui

import android.app.Application
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.testing.FakeAndroidKeyStore
import club.telvilix.vpn.testing.StubServer
import java.security.Security
import org.json.JSONObject
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * Runs before createComposeRule: declares its host ComponentActivity (aapt merges no library
 * manifests), installs the key store SecurePrefs needs and starts the stand-in back end.
 */
class AccountTestSetup : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            // A key store another sandbox installed holds that sandbox's classes: SecurePrefs needs this one's.
            Security.getProvider("AndroidKeyStore")?.takeIf { it !is FakeAndroidKeyStore }?.let { Security.removeProvider(it.name) }
            FakeAndroidKeyStore.install()
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName },
            )
            StubServer.ensureStarted()
            base.evaluate()
        }
    }
}

/** The code the stand-in back end "mailed" to [email]. */
fun mailedCode(email: String): String =
    JSONObject(StubServer.admin("GET", "/__stub/mailbox?email=$email")).getString("code")

/** Waits up to 15 s for a node with exactly this text. */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
