/*
 * Builds one row of a settings sheet card that, when tapped anywhere, calls requestAddQsTile to
 * ask for the app's Quick Settings tile. A localized title and hint fill the remaining width, and
 * a plus sign sits at the right end.
 */
package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.quickSettingsCardContent(
    context: Context,
    appLanguage: AppLanguage,
) {
        // Remembered so the same source survives recomposition; with indication set to null, a tap
        // shows no ripple.
        val source = remember { MutableInteractionSource() }
        // Padding comes after clickable in the chain, so the 10dp vertical margin is also part of
        // the tap area.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = source,
                    indication = null,
                    onClick = { requestAddQsTile(context) },
                )
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text all width left after the spacer and plus sign, so long
            // translations wrap instead of pushing the plus aside.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Each pick call gets English, Russian and Chinese text in that order, chosen by
                // appLanguage.
                Text(
                    pick(appLanguage, "Add PrismGuard tile",
                        "Добавить значок PrismGuard",
                        "添加 PrismGuard 磁贴"),
                    color = appTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = Exo2Family,
                )
                // The Chinese hint uses a non-breaking hyphen in Wi-Fi, so the word is not split
                // across lines.
                Text(
                    pick(appLanguage,
                        "Connect from the Quick Settings panel, next to Wi-Fi & Bluetooth.",
                        "Подключение из шторки — рядом с Wi-Fi и Bluetooth.",
                        "在 Wi\u2011Fi 和蓝牙旁的快捷设置面板中连接。"),
                    modifier = Modifier.padding(top = 3.dp),
                    color = appTextMuted,
                    fontSize = 11.sp,
                    fontFamily = Exo2Family,
                )
            }
            Spacer(Modifier.width(12.dp))
            // The plus has no click handler of its own; taps on it go to the row.
            Text("+", color = appAccent, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = Exo2Family)
        }
    }
