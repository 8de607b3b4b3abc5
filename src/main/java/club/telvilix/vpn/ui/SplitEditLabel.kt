package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class SplitEditLabel(private val visibleSplitApps: Set<String>, private val appLanguage: AppLanguage, private val splitEnabled: Boolean) {
    // Button label: "Choose" while no apps are picked, "Edit" otherwise; muted when split tunneling is off.
    @Composable
    operator fun invoke(scope: RowScope) {
        // Text depends only on whether visibleSplitApps is empty; splitEnabled changes just the
        // colour, so a disabled selection still reads "Edit".
        Text(
            text = if (visibleSplitApps.isEmpty()) pick(
                appLanguage,
                "Choose",
                "Выбрать",
                "选择",
            ) else pick(appLanguage, "Edit", "Изменить", "编辑"),
            color = if (splitEnabled) appAccentLight else appTextMuted,
        )
    }
}
