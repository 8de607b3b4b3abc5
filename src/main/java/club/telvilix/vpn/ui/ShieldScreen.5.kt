package club.telvilix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Brand fonts used by the shield screen.
private val ShieldOrbitron = appOrbitronFamily
private val ShieldExo2 = appExo2Family

/**
 * Card with three stats: inspected today, blocked, and active/total modules.
 */
@Composable
private fun ShieldStatsCard(
    shieldOn: Boolean,
    inspectedToday: Long,
    blockedCount: Int,
    activeModuleCount: Int,
    moduleCount: Int,
) {
    val L = LocalAppLanguage.current
    PGCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp), 15.dp, 18.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each pod takes weight 1f, so the three stats split the row width equally, whatever
            // their text length.
            StatPod(
                modifier = Modifier.weight(1f),
                value = formatShieldCount(inspectedToday),
                label = pick(L,
                    "Inspected today",
                    "Проверено сегодня",
                    "今日已检查"),
                color = ShieldTheme.text,
            )
            // A 1dp, 30dp-high divider between pods. It is not weighted, so it keeps its fixed
            // width.
            Box(Modifier.width(1.dp).height(30.dp).background(ShieldTheme.border))
            StatPod(
                modifier = Modifier.weight(1f),
                value = blockedCount.toString(),
                label = pick(L,
                    "Blocked",
                    "Заблокировано",
                    "已拦截"),
                color = ShieldTheme.danger,
            )
            Box(Modifier.width(1.dp).height(30.dp).background(ShieldTheme.border))
            // When the shield is off, the active count is ignored and shown as zero, so with 5
            // modules the pod reads "0/5" rather than a stale "3/5". The colour is muted to match.
            val value = if (shieldOn) "$activeModuleCount/$moduleCount" else "0/$moduleCount"
            val label = pick(L, "Modules", "Модули", "模块")
            StatPod(
                modifier = Modifier.weight(1f),
                value = value,
                label = label,
                color = if (shieldOn) ShieldTheme.ok else ShieldTheme.textMuted,
            )
        }
    }
}

@Composable
private fun StatPod(modifier: Modifier, value: String, label: String, color: Color) {
    // Value sits above its label, both centred within the pod's equal share.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, fontFamily = ShieldOrbitron)
        Spacer(Modifier.height(5.dp))
        Text(label, color = ShieldTheme.textMuted, fontSize = 9.5.sp, fontFamily = ShieldExo2, textAlign = TextAlign.Center)
    }
}
