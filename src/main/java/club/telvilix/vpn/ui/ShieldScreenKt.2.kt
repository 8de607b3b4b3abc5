package club.telvilix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val ShieldExo2 = AppExo2Family

@Composable
private fun ShieldModulesCard(shieldOn: Boolean) {
    val lang = LocalAppLanguage.current
    val rows = listOf(
        ShieldModuleRowSpec(ShieldGlyph.GLOBE, pick(lang, "Malicious domain blocking", "Блокировка вредоносных доменов", "恶意域名拦截"), pick(lang, "Phishing & scam sites · auto-updated", "Фишинг и скам-сайты · авто-обновление", "钓鱼与诈骗网站 · 自动更新"), ShieldTheme.accentLight),
        ShieldModuleRowSpec(ShieldGlyph.USER_CHECK, pick(lang, "Recipient check", "Проверка получателя", "收款方检查"), pick(lang, "Address poisoning & scam addresses", "Подмена и скам-адреса", "地址投毒与诈骗地址"), ShieldTheme.sol2),
    )
    PGCard(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).alpha(if (shieldOn) 1f else 0.5f),
        padding = 0.dp, radius = 18.dp,
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp)) {
            for ((idx, m) in rows.withIndex()) {
                // A divider goes only between rows, never above the first, so two rows give one
                // line.
                if (idx > 0) Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(ShieldTheme.border))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The clip and the border share the same 10dp shape so the tinted fill and its
                    // outline meet at the corners.
                    Box(
                        modifier = Modifier.size(34.dp).clip(RoundedCornerShape(10.dp))
                            .background(m.accent.copy(alpha = 0.094f)).border(1.dp, m.accent.copy(alpha = 0.19f), RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center,
                    ) { ShieldIcon(icon = m.glyph, size = 17.dp, color = m.accent) }
                    Spacer(Modifier.width(12.dp))
                    // Weight takes the remaining width, pushing the status pip to the far end;
                    // long text is cut to one line rather than wrapping.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = m.name, color = ShieldTheme.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = ShieldExo2, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(text = m.sub, color = ShieldTheme.textMuted, fontSize = 10.5.sp, fontFamily = ShieldExo2, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 1.dp))
                    }
                    // active/idle pip
                    Box(modifier = Modifier.size(8.dp).background(if (shieldOn) ShieldTheme.ok else ShieldTheme.textMuted, CircleShape))
                }
            }
        }
    }
}
