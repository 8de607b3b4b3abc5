package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// --- Типографика ---
private val ShieldOrbitron = appOrbitronFamily
private val ShieldExo2 = appExo2Family

// === Шапка сервиса ===
@Composable
private fun ShieldHeader() {
    val language = localAppLanguage.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the title column take all row width left after any fixed-size siblings;
        // as the only child it spans the row.
        Column(modifier = Modifier.weight(1f)) {
            // The brand title is never localized.
            Text("PRISM SHIELD", color = ShieldTheme.accentLight, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, fontFamily = ShieldOrbitron,
                letterSpacing = 2.4.sp)
            // The strings are given in English, Russian, Chinese order; the subtitle is chosen
            // from them by the current language.
            Text(
                text = pick(language, "Web3 wallet defense", "Защита Web3-кошелька", "Web3 钱包防御"),
                color = ShieldTheme.textSec, fontSize = 12.sp, fontFamily = ShieldExo2,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}
