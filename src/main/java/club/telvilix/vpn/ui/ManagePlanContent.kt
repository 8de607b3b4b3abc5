/*
 * Shows the plan button label inside a Row, drawn bold at 14 sp. When effSubActive is true the
 * label offers to manage the plan, otherwise to choose one, in the language appLanguage selects
 * through pick.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ManagePlanContent(
    effSubActive: Boolean,
    appLanguage: AppLanguage,
) {
    Text(
        if (effSubActive) {
            pick(appLanguage, "Manage plan", "Управление подпиской", "管理套餐")
        } else {
            pick(appLanguage, "Choose your plan", "Выбрать тариф", "选择套餐")
        },
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp,
        fontFamily = appExo2Family,
    )
}
