/*
 * Checks that the language and theme preferences reach composed UI. The header's settings
 * description must switch between English, Russian and Chinese as the switcher is tapped. The
 * background colour and AppColors.isDark must follow the theme_mode written to VpnPrefs while the
 * content is shown.
 */
package club.telvilix.vpn.ui

import android.app.Application
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.data.VpnPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThemeLanguageTest {
    /**
     * Adds ComponentActivity to Robolectric's package manager so that the compose rule can launch
     * one.
     */
    private val registerActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
                name = ComponentActivity::class.java.name
                packageName = app.packageName
            })
        }
    }
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(registerActivity).around(rule)

    private fun waitForDescription(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The header's settings label follows the language the switcher stores; the colours follow theme_mode. */
    @Test
    fun languageSwitcherAndThemeSettingReachTheScreen() {
        val ctx = rule.activity
        // Set before composing so the header starts in English.
        runBlocking { VpnPrefs.setLanguage(ctx, "en") }
        var background = Color.Unspecified
        rule.setContent {
            EZclubTheme {
                // Captured on every recomposition, so the waits below see the colour that follows
                // a theme change.
                background = MaterialTheme.colorScheme.background
                Column {
                    PrismHeader(accent = AppColors.accent)
                    LanguageSwitcher()
                }
            }
        }
        waitForDescription("Settings")
        rule.onNodeWithText("RU").performClick()
        // The description is matched whole, so each wait shows the label has changed to the new
        // language.
        waitForDescription("Настройки")
        rule.onNodeWithText("中文").performClick()
        waitForDescription("设置")

        runBlocking { VpnPrefs.setThemeMode(ctx, "light") }
        // Waits up to five seconds for the composed background to equal the light palette's after
        // the stored mode changes.
        rule.waitUntil(5_000) { background == AppLightColors.bg }
        assertEquals(false, AppColors.isDark)
        runBlocking { VpnPrefs.setThemeMode(ctx, "dark") }
        rule.waitUntil(5_000) { background == AppDarkColors.bg }
        assertEquals(true, AppColors.isDark)
    }
}
