/*
 * Builds the appearance settings UI as two labelled dropdowns, one for theme and one for app
 * language. Each dropdown shows the current value read from a State. When the user picks an entry,
 * it launches a coroutine in the passed scope that writes the chosen id to VpnPrefs. pick
 * localizes the labels and theme names by appLanguage.
 */
package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import club.telvilix.vpn.data.VpnPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The appearance card of the settings tab: the theme dropdown above the language dropdown.
@Composable
internal fun ColumnScope.AppearanceSettingsContent(
    appLanguage: AppLanguage,
    scope: CoroutineScope,
    context: Context,
    themeMode: State<String>,
    languageId: State<String>
) {
    val themeLabel = pick(
        appLanguage,
        "Theme",
        "Тема оформления",
        "主题"
    )
    themeCardContent(themeLabel, appLanguage, scope, context, themeMode)
    Spacer(Modifier.height(12.dp))
    val languageLabel = pick(
        appLanguage,
        "App language",
        "Язык приложения",
        "应用语言"
    )
    languageCardContent(languageLabel, scope, context, languageId)
}

/**
 * Each option pairs a stored id (auto, dark, light, system) with a label in the current language,
 * and themeMode.value is passed as the selected id.
 */
@Composable
internal fun themeCardContent(
    themeLabel: String,
    appLanguage: AppLanguage,
    scope: CoroutineScope,
    context: Context,
    themeMode: State<String>
) {
    val themeOptions = listOf(
        PrismDropdownOption(
            "auto",
            pick(
                appLanguage,
                "Auto (day/night)",
                "Авто (день/ночь)",
                "自动（日/夜）"
            )
        ),
        PrismDropdownOption(
            "dark",
            pick(appLanguage, "Night", "Тёмная", "夜间")
        ),
        PrismDropdownOption(
            "light",
            pick(appLanguage, "Light", "Светлая", "明亮")
        ),
        PrismDropdownOption(
            "system",
            pick(appLanguage, "System", "Системная", "跟随系统")
        )
    )
    // A selection does not change themeMode itself; it only launches a write of the chosen id to
    // VpnPrefs in scope.
    PrismDropdown(
        themeLabel,
        themeOptions,
        themeMode.value,
        { scope.launch { VpnPrefs.setThemeMode(context, it) } }
    )
}

@Composable
internal fun languageCardContent(
    languageLabel: String,
    scope: CoroutineScope,
    context: Context,
    languageId: State<String>
) {
    // Language names are fixed in their own script rather than picked by appLanguage, so each
    // stays recognisable whatever language is active.
    val languageOptions = listOf(
        PrismDropdownOption("en", "English"),
        PrismDropdownOption("ru", "Русский"),
        PrismDropdownOption("zh", "中文")
    )
    PrismDropdown(
        languageLabel,
        languageOptions,
        languageId.value,
        { scope.launch { VpnPrefs.setLanguage(context, it) } }
    )
}
