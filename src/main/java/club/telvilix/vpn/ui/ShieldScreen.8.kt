package club.telvilix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val ShieldOrbitron = appOrbitronFamily
private val ShieldExo2 = appExo2Family

/* ─────────────── PROTECTED WALLET CARD ─────────────── */

@Composable
private fun ProtectedWalletCard(shieldOn: Boolean, address: String?) {
    // The language drives every pick call below.
    val language = LocalAppLanguage.current
    PGCard(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        cornerRadius = 13.dp, padding = 18.dp
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(10.dp))
                    .background(Brush.linearGradient(listOf(ShieldTheme.sol1, ShieldTheme.sol2))),
                contentAlignment = Alignment.Center
            ) { ShieldIcon(ShieldGlyph.WALLET, 17.dp, Color.White) }
            Spacer(Modifier.width(11.dp))
            // The weight lets the text column take the leftover width, which keeps the chevron
            // pinned to the right edge.
            Column(Modifier.weight(1f)) {
                // A null address shows a localized placeholder. Either text is kept to one line
                // and ellipsized so long strings cannot push the chevron out.
                Text(
                    text = address?.let { shortAddr(it, 5) }
                        ?: pick(language, "No wallet connected", "Кошелёк не подключён", "未连接钱包"),
                    color = ShieldTheme.text,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = ShieldOrbitron,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Branch order matters: with the shield off, "Shield off" shows even when a wallet
                // is connected, because only the first two branches check shieldOn.
                val status = when {
                    shieldOn && address != null -> pick(language, "● Risk: low", "● Риск: низкий", "● 风险：低")
                    shieldOn -> pick(language, "● Connect a wallet", "● Подключите кошелёк", "● 连接钱包")
                    else -> pick(language, "● Shield off", "● Shield выключен", "● Shield 已关闭")
                }
                // The ok colour uses the same test as the first status branch, so only "Risk: low"
                // is highlighted. Change both together.
                Text(
                    status,
                    modifier = Modifier.padding(top = 2.dp),
                    color = if (shieldOn && address != null) ShieldTheme.ok else ShieldTheme.textMuted,
                    fontSize = 10.sp, fontFamily = ShieldExo2
                )
            }
            ShieldIcon(ShieldGlyph.CHEVRON, 16.dp, ShieldTheme.textMuted)
        }
    }
}
