package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Exo 2 font family used across the Shield screen. */
private val ShieldExo2 = AppExo2Family

@Composable
private fun ShieldEmptyActivity(shieldOn: Boolean) {
    // Reading the composition local makes this card recompose when the app language changes.
    val lang = LocalAppLanguage.current
    PGCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), corner = 14.dp, pad = 14.dp) {
        Column {
            // Each pick call takes its strings in English, Russian, Chinese order.
            Text(pick(lang, "No activity yet", "Активности пока нет", "暂无活动"), color = ShieldTheme.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = ShieldExo2)
            // When Shield is off, the subtitle prompts the user to enable it rather than promising
            // inspections that cannot appear.
            Text(
                if (shieldOn) pick(lang, "Inspections appear here as Shield reviews transactions, recipients and domains.", "Проверки появятся здесь, когда Shield анализирует транзакции, получателей и домены.", "当 Shield 检查交易、收款方和域名时，记录将显示在此处。")
                else pick(lang, "Turn on Web3 Shield to start inspecting.", "Включите Web3 Shield, чтобы начать проверки.", "开启 Web3 Shield 以开始检查。"),
                color = ShieldTheme.textSec, fontSize = 11.sp, fontFamily = ShieldExo2, lineHeight = 16.sp, modifier = Modifier.padding(top = 3.dp),
            )
        }
    }
}
