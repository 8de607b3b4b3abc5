package club.telvilix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Exo2Family = appExo2Family

// Tappable row with a thin divider above, a title, a muted hint and a chevron.
@Composable
private fun AlwaysOnVpnRow(onClick: () -> Unit) {
    val family = Exo2Family
    val lang = LocalAppLanguage.current
    // The top byte of each ARGB literal is alpha, so the divider stays faint: 0x0D is 13/255,
    // about 5% white at night, and 0x0F is 15/255, about 6% of the tint by day.
    val line = Color(if (isNight()) 0x0DFFFFFF else 0x0F0C4A6E)
    // Drawn outside the Row, so the divider is not part of the tap target.
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(line))
    // clickable comes before padding, so the padded area also responds to taps.
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 2.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text all width left after the spacer and chevron, so long hints
        // wrap instead of pushing the chevron off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(pick(lang, "Always-on VPN", "Постоянный VPN", "始终开启 VPN"), color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = family)
            Text(pick(lang, "Enable Always-on VPN in system settings so the tunnel auto-starts and the kill-switch persists across reboots.", "Включите «Постоянный VPN» в системных настройках, чтобы туннель запускался автоматически, а защита от утечек сохранялась после перезагрузки.", "在系统设置中开启“始终开启 VPN”，让隧道自动启动，并在重启后保持断流保护。"), color = appTextMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp), fontFamily = family)
        }
        Spacer(modifier = Modifier.width(12.dp))
        Text(text = "›", color = appTextSecondary, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = family)
    }
}
