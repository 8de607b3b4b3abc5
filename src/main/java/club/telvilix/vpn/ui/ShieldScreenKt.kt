package club.telvilix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Exo 2 font family used by the shield screen. */
private val ShieldExo2 = appExo2Family

/**
 * Reveals the content from the bottom up, with an edge that rises towards the right.
 * [fill] = 0 → nothing, 1 → fully drawn.
 */
private fun DrawScope.clipDiagonalReveal(fill: Float, block: DrawScope.() -> Unit) {
    // The end thresholds draw the content unclipped when nearly full and skip it when nearly
    // empty, so no path is built at either end.
    if (fill >= 0.999f) { block(); return }
    if (fill <= 0.001f) return
    val w = size.width
    val h = size.height
    // The edge is the reveal line's y on the left side: with h = 200 and fill = 0.25 it sits at
    // 150, showing the bottom quarter.
    val edge = (1f - fill) * h
    // The right end sits 12% of the height above the left: with h = 200 it is 24 px higher, at 126
    // in the example above.
    val slant = h * 0.12f
    val path = Path().apply {
        moveTo(0f, edge.coerceIn(0f, h))
        // The coerceIn calls keep both points inside the bounds. Near full, the right point clamps
        // to 0 before the left one does.
        lineTo(w, (edge - slant).coerceIn(0f, h))
        lineTo(w, h)
        lineTo(0f, h)
        close()
    }
    clipPath(path, ClipOp.Intersect) { block() }
}

/**
 * Master switch card for the Web3 Shield: an icon chip, a title, a status line and a switch
 * that is disabled while the change is being applied.
 */
@Composable
private fun ShieldMasterCard(shieldOn: Boolean, isSaving: Boolean, onToggle: (Boolean) -> Unit) {
    val lang = localAppLanguage.current
    val ok = ShieldTheme.ok
    PGCard(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        14.dp,
        18.dp,
        if (shieldOn) ok.copy(alpha = 0.23f) else ShieldTheme.border,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (shieldOn) ok.copy(alpha = 0.12f) else AppColors.surface2)
                    .border(
                        1.dp,
                        if (shieldOn) ok.copy(alpha = 0.27f) else ShieldTheme.border,
                        RoundedCornerShape(12.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                ShieldIcon(ShieldGlyph.SHIELD_CHECK, 20.dp, if (shieldOn) ok else ShieldTheme.textMuted)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    pick(lang, "Web3 Shield", "Web3 Shield", "Web3 Shield"),
                    color = ShieldTheme.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = ShieldExo2,
                )
                Text(
                    when {
                        // isSaving is checked first, so the "applying" text replaces the on and
                        // off texts during a change.
                        isSaving -> pick(lang, "Applying…", "Применяем…", "应用中…")
                        shieldOn -> pick(lang, "Crypto threat protection on", "Защита от крипто-угроз включена", "加密威胁防护已开启")
                        else -> pick(lang, "Tap to protect your wallet", "Нажмите, чтобы защитить кошелёк", "点击以保护您的钱包")
                    },
                    modifier = Modifier.padding(top = 2.dp),
                    color = if (shieldOn) ok else ShieldTheme.textMuted,
                    fontSize = 11.sp,
                    fontFamily = ShieldExo2,
                )
            }
            // The second argument is false while saving, so the switch is disabled while a change
            // is applied.
            PGSwitch(
                shieldOn,
                !isSaving,
                ok,
                onToggle,
            )
        }
    }
}
